/*
 * Renders one participant row: an initials circle, name, role label, presenting icon and a
 * disconnect or edit button. setUp inflates view_user_details into this horizontal LinearLayout
 * and caches the child views, circle drawables and colors once. updateMe and update then fill the
 * row from a UserDetails. updateMe styles the row for the local user, while update handles others,
 * with canDisconnect deciding whether the button shows.
 */
package com.intel.unite.unite3.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.intel.unite.R;
import com.intel.unite.unite3.Libs.Protocol.Role;
import com.intel.unite.unite3.Libs.Protocol.UserDetails;

public class UserDetailsView extends LinearLayout {
    private View iconPresent;
    private View iconDisconnect;
    private Button buttonDisconnect;
    private TextView userInitials;
    private TextView userName;
    private TextView userRole;
    private View decorLine;

    private Drawable redCircle;
    private Drawable whiteCircle;
    private Drawable lightGrayCircle;
    private Drawable lightBlueCircle;

    private int lightBlueColor;
    private int whiteColor;
    private int darkGrayColor;

    public UserDetailsView(Context context) {
        super(context);
        setUp(context);
    }

    public UserDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public UserDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(context);
    }

    public UserDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setUp(context);
    }

    /**
     * All four constructors route here, so the view works whether created in code or from XML. The
     * drawables and colors are loaded once and reused by the style methods.
     */
    private void setUp(final Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        View.inflate(context, R.layout.view_user_details, this);

        iconPresent = findViewById(R.id.icon_presenting);
        iconDisconnect = findViewById(R.id.icon_disconnect);
        buttonDisconnect = (Button) findViewById(R.id.button_disconnect);
        decorLine = findViewById(R.id.decor_line);
        userInitials = (TextView) findViewById(R.id.user_initials);
        userName = (TextView) findViewById(R.id.user_name);
        userRole = (TextView) findViewById(R.id.user_role);

        redCircle = context.getDrawable(R.drawable.decor_circle_red);
        whiteCircle = context.getDrawable(R.drawable.decor_circle_white);
        lightGrayCircle = context.getDrawable(R.drawable.decor_circle_light_grey);
        lightBlueCircle = context.getDrawable(R.drawable.decor_circle_light_blue);

        lightBlueColor = ContextCompat.getColor(context, R.color.IntelLightBlue);
        whiteColor = ContextCompat.getColor(context, R.color.IntelWhite);
        darkGrayColor = ContextCompat.getColor(context, R.color.IntelDarkGray);
    }

    /**
     * Initials are the first two characters, or one for a one-letter name: "Bob" gives "Bo" and
     * "A" gives "A". A null or empty name becomes "Anonymous User", shown as "An".
     */
    private void updateName(String name) {
        if (name == null || name.isEmpty()) {
            name = "Anonymous User";
        }

        final int initialsLength = name.length() == 1 ? 1 : 2;
        final String initials = name.substring(0, initialsLength);

        userInitials.setText(initials);
        userName.setText(name);
    }

    private void updateRole(Role role) {
        // With no role, the divider and role label are hidden and the initials circle keeps
        // whatever style it already had.
        if (role == null) {
            decorLine.setVisibility(GONE);
            userRole.setVisibility(GONE);
        } else {
            int roleName;

            // Id 1 shows as presenter with a red circle, Id 2 as moderator with light blue, and
            // any other Id as viewer with light gray.
            switch (role.Id) {
                case 1:
                    roleName = R.string.role_presenter_v3;
                    stylePresentCircle();
                    break;

                case 2:
                    roleName = R.string.role_moderator_v3;
                    styleModeratorCircle();
                    break;

                default:
                    roleName = R.string.role_viewer_v3;
                    styleViewerCircle();
                    break;
            }

            userRole.setText(roleName);
        }
    }

    /**
     * Any nonzero mask, for example 0x04, shows the presenting icon; only 0 hides it.
     */
    private void updatePresentIcon(byte monitorMask) {
        if (monitorMask == 0) {
            iconPresent.setVisibility(GONE);
        } else {
            iconPresent.setVisibility(VISIBLE);
        }
    }

    /**
     * styleMyCircle runs after updateRole, so the own-user white circle and light blue row
     * background replace the role circle. The button is relabelled as edit and the disconnect icon
     * is hidden.
     */
    public void updateMe(UserDetails me) {
        updateName(me.username);
        updateRole(me.Role);
        updatePresentIcon(me.MonitorMask);

        buttonDisconnect.setText(R.string.participants_edit_v3);
        iconDisconnect.setVisibility(GONE);
        styleMyCircle();
    }

    public void update(UserDetails user, boolean canDisconnect){
        updateName(user.username);
        updateRole(user.Role);
        updatePresentIcon(user.MonitorMask);

        // When disconnecting is allowed, only the button text is set; the visibility of the button
        // and icon is not changed here.
        if (!canDisconnect) {
            buttonDisconnect.setVisibility(GONE);
            iconDisconnect.setVisibility(GONE);
        } else {
            buttonDisconnect.setText(R.string.connection_disconnect_btn_v3);
        }
    }

    /**
     * Also sets the row background, which the other style methods leave untouched.
     */
    private void styleMyCircle() {
        setBackgroundColor(lightBlueColor);
        userInitials.setBackground(whiteCircle);
        userInitials.setTextColor(lightBlueColor);
    }

    private void styleModeratorCircle() {
        userInitials.setBackground(lightBlueCircle);
        userInitials.setTextColor(whiteColor);
    }

    private void stylePresentCircle(){
        userInitials.setBackground(redCircle);
        userInitials.setTextColor(whiteColor);
    }

    private void styleViewerCircle() {
        userInitials.setBackground(lightGrayCircle);
        userInitials.setTextColor(darkGrayColor);
    }

    /**
     * The same button serves as edit after updateMe and as disconnect after update, so the
     * listener passed in decides the action.
     */
    public void setDisconnectButtonOnClickListener(OnClickListener onClickListener) {
        buttonDisconnect.setOnClickListener(onClickListener);
    }
}
