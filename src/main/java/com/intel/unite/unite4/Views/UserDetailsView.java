/*
 * Shows one hub user as a row: avatar or initials, name, role label, a presenting marker and
 * disconnect controls. Every constructor runs setUp, which inflates the layout and caches the
 * child views, circle drawables and colors the update methods rely on. update and updateMe both
 * refresh name, role and presenting state from a HubUser and remember it for getUser. updateRole
 * restyles the initials circle by role, and updateMe then overrides that with the circle used for
 * the local user.
 */
package com.intel.unite.unite4.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.intel.unite.R;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Libs.Models.HubUser;

public class UserDetailsView extends LinearLayout {
    /**
     * Last user passed to update or updateMe; null until then.
     */
    private HubUser user;

    private Drawable redCircle;
    private Drawable whiteCircle;
    private Drawable lightGrayCircle;
    private Drawable lightBlueCircle;

    private TextView isPresenting;
    private TextView userInitials;
    private ImageView userAvatar;
    private TextView userName;
    private TextView userRole;
    private Button buttonDisconnect;
    private View iconDisconnect;

    private int lightBlueColor;
    private int whiteColor;
    private int darkGrayColor;

    /**
     * Wires one listener to both the button and the icon; each is null-checked because
     * findViewById returns null when the inflated layout lacks that id.
     */
    public void setDisconnectButtonOnClickListener(OnClickListener listener) {
        if (buttonDisconnect != null) buttonDisconnect.setOnClickListener(listener);
        if (iconDisconnect != null) iconDisconnect.setOnClickListener(listener);
    }

    public UserDetailsView(Context context) {
        super(context);
        setUp(context);
    }

    public UserDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public UserDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    public UserDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        setUp(context);
    }

    private void setUp(final Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        // Inflates into this view itself, so the lookups below search the new children.
        inflate(context, R.layout.view_v4_user_details, this);

        isPresenting = findViewById(R.id.user_is_presenting);

        iconDisconnect = findViewById(R.id.icon_disconnect);
        buttonDisconnect = findViewById(R.id.button_disconnect);

        userInitials = findViewById(R.id.user_initials);
        userAvatar = findViewById(R.id.avatar);
        userName = findViewById(R.id.user_name);
        userRole = findViewById(R.id.user_role);

        // Loaded once here and reused by the style methods as the initials background.
        redCircle = context.getDrawable(R.drawable.decor_circle_red);
        whiteCircle = context.getDrawable(R.drawable.decor_circle_white);
        lightGrayCircle = context.getDrawable(R.drawable.decor_circle_light_grey);
        lightBlueCircle = context.getDrawable(R.drawable.decor_circle_light_blue);

        lightBlueColor = ContextCompat.getColor(context, R.color.IntelLightBlue);
        whiteColor = ContextCompat.getColor(context, R.color.IntelWhite);
        darkGrayColor = ContextCompat.getColor(context, R.color.IntelDarkGray);
    }

    private void updateName(HubUser user) {
        String name = user.Name == null || user.Name.isEmpty()? "Anonymous User" : user.Name;

        // An avatar bitmap, when present, replaces the initials; otherwise the initials also serve
        // as the content description for accessibility.
        if (user.Avatar != null){
            userInitials.setVisibility(GONE);
            userAvatar.setImageBitmap(user.Avatar);
            userAvatar.setVisibility(VISIBLE);
        } else {
            userAvatar.setVisibility(GONE);
            userInitials.setText(user.initials());
            userInitials.setContentDescription(user.initials());
            userInitials.setVisibility(VISIBLE);
        }

        userName.setText(name);
        userName.setContentDescription(name);
    }

    /**
     * NONE hides the label and leaves the circle styling unchanged. Otherwise the label and its
     * accessibility text follow the role: PRESENTER gives a red circle, MODERATOR a light blue one
     * with white text, and any other role the viewer text with a light gray circle.
     */
    private void updateRole(ModerationRole role){
        if (userRole != null){
            if (role == ModerationRole.NONE){
                userRole.setVisibility(GONE);
            } else {
                userRole.setVisibility(VISIBLE);
                // Default label, kept for any role not named in the switch.
                int roleId = R.string.role_viewer_v4;
                switch (role){
                    case PRESENTER:
                        roleId = R.string.role_presenter_v4;
                        userRole.setContentDescription(getContext().getString(R.string.role_presenter_v4_accessibility));
                        stylePresentCircle();
                        break;
                    case MODERATOR:
                        roleId = R.string.role_moderator_v4;
                        userRole.setContentDescription(getContext().getString(R.string.role_moderator_v4_accessibility));
                        styleModeratorCircle();
                        break;
                    default:
                        styleViewerCircle();
                        userRole.setContentDescription(getContext().getString(R.string.role_viewer_v4_accessibility));
                        break;
                }
                userRole.setText(roleId);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the marker's space, so the row does not shift when the
     * presenting state changes.
     */
    private void updatePresentFlag(boolean isPresenting){
        if (isPresenting) {
            this.isPresenting.setVisibility(View.VISIBLE);
        } else {
            this.isPresenting.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For the local user: after the role styling, styleMyCircle sets a white circle with light
     * blue text, so the role color never shows on the initials.
     */
    public void updateMe(HubUser user){
        this.user = user;
        updateName(user);
        updateRole(user.ModeratorRole);
        updatePresentFlag(user.IsPresenting);

        styleMyCircle();
    }

    /**
     * Same refresh as updateMe without the local-user styling, so the initials keep the role-based
     * circle.
     */
    public void update(HubUser user, boolean isMeModerator){
        this.user = user;
        updateName(user);
        updateRole(user.ModeratorRole);
        updatePresentFlag(user.IsPresenting);
    }

    /**
     * The four style methods only touch the initials view, so they have no visible effect while an
     * avatar is shown.
     */
    private void styleMyCircle() {
        userInitials.setBackground(whiteCircle);
        userInitials.setTextColor(lightBlueColor);
    }

    private void styleModeratorCircle() {
        userInitials.setBackground(lightBlueCircle);
        userInitials.setTextColor(whiteColor);
    }

    private void stylePresentCircle() {
        userInitials.setBackground(redCircle);
        userInitials.setTextColor(whiteColor);
    }

    private void styleViewerCircle() {
        userInitials.setBackground(lightGrayCircle);
        userInitials.setTextColor(darkGrayColor);
    }

    public HubUser getUser() {
        return user;
    }

}
