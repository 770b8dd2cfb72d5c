/*
 * Base for activities that bind to ClientV3Service and pass moderation, feature and role queries
 * to it. After the connection callback fires, subclasses are told through onClientServiceBound and
 * the activity becomes the service's error helper. Each query checks the bound flag first and
 * returns a fixed fallback while unbound. Navigation helpers open the pin entry, session or
 * settings screens; the first two finish the current activity.
 */
package com.intel.unite.unite3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.intel.unite.BaseActivity;
import com.intel.unite.Libs.ErrorHelper;
import com.intel.unite.UniteApplication;
import com.intel.unite.unite3.Libs.ClientV3Service;
import com.intel.unite.unite3.Libs.Definitions.Features;
import com.intel.unite.unite3.Libs.Definitions.ModeratedMode;

import java.util.Set;
import java.util.UUID;

public abstract class BaseV3Activity extends BaseActivity implements ErrorHelper
{
  static String TAG;
  public static boolean WindowFocused = false;
  public static boolean AppWentToBg;
  public static boolean MenuOpened = false;
  private static boolean BackPressed = false;

  public ClientV3Service _clientService;

  private final static int NOTIFICATION_ID = 2345;

  @SuppressWarnings("unused")
  private final ServiceConnection mConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The cast assumes the service returns its LocalBinder; _clientService is set and the flag
      // raised before onClientServiceBound, so subclasses can call the service from it.
      ClientV3Service.LocalBinder binder = (ClientV3Service.LocalBinder)service;
      _clientService = binder.getService();
      _clientServiceBound = true;
      onClientServiceBound();
      _clientService.setErrorHelper(BaseV3Activity.this, BaseV3Activity.this);
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      Log.d(TAG,"Client Service Disconnected");
      _clientServiceBound = false;
      // _clientService is not cleared, so it still refers to the service here when its error
      // helper is reset.
      _clientService.setErrorHelper(null, BaseV3Activity.this);
    }
  };

  @Override
  protected ServiceConnection getServiceConnection() {
    return mConnection;
  }

  @Override
  protected void bindClientService(){
    // Guarded by the bound flag so a repeated call does not bind a second time.
    if (!_clientServiceBound) {
      Intent intent = new Intent(this, ClientV3Service.class);
      bindService(intent, getServiceConnection(), BIND_AUTO_CREATE);
    }
  }

  @Override
  public String lookupString(String n){
    String pkgName = this.getPackageName();
    // getIdentifier returns 0 when no string resource has that name, so the method returns null
    // instead of throwing.
    int resId = this.getResources().getIdentifier(n, "string", pkgName);
    if (resId > 0){
      return this.getString(resId);
    } else {
      return null;
    }
  }

  @Override
  public void sendToast(String s) {
  }

  @Override
  abstract public void onClientServiceBound();

  @Override
  public void onBackPressed()
  {
    // Presses on the pin entry screen are not recorded in BackPressed.
    if( !(this instanceof PinEntryActivity))
      BackPressed = true;
    Log.d(TAG, "onBackPressed " + BackPressed + getLocalClassName());
    super.onBackPressed();
  }

  void becomeModerator() {
    if (_clientServiceBound) {
      _clientService.promoteMeToModerator();
    }
  }

  public boolean hasFeature(Features feature)
  {
    if (_clientServiceBound) {
      Set<Features> featureSet = _clientService.getFeatures();
      // An empty feature set from the service counts as every feature supported, and while unbound
      // every feature is also reported as available.
      if (featureSet.size() == 0) { return true; } // all are supported
      return featureSet.contains(feature);
    } else {
      return true;
    }
  }

  public boolean currentlyAModerator() {
    if (_clientServiceBound) {
      return _clientService.currentlyAModerator();
    } else {
      return false;
    }
  }

  public boolean canRequestModeration() {
    if (_clientServiceBound) {
      return _clientService.canRequestModeration();
    } else {
      return false;
    }
  }

  public ModeratedMode getModeratedMode() {
    if (_clientServiceBound) {
      return _clientService.getModeratedMode();
    }
    else { return ModeratedMode.Unmanaged; }
  }

  public boolean hasModeratorTokenInstalled() {
    // Short-circuit order matters: the token is read from _clientService only once binding is
    // confirmed.
    if (_clientServiceBound && _clientService.getModeratorToken() != null) {
      return true;
    } else {
      return false;
    }
  }

  public void promoteUserToRole(UUID targetUserId, int targetRoleId) {
    if (_clientServiceBound) {
      Log.d(TAG, "Attempting to promote");
      _clientService.promoteUserToRole(targetUserId, targetRoleId);

    } else {
      Log.d(TAG, "Unable to promote " + targetUserId + " to " + targetRoleId);
    }
  }

  void GoToPinEntry(boolean bQuitting)
  {
    // Returns early when already on pin entry, so that screen is not restarted and finished.
    if( this instanceof PinEntryActivity){
      return;
    }

    try
    {
      // Binds the other application service before pin entry opens; any failure is only logged and
      // the current activity stays open.
      UniteApplication.getInstance(getBaseContext()).Bind4Service();
      Intent intent = new Intent(this, com.intel.unite.unite4.PinEntryActivity.class);
      startActivity(intent);
      this.finish();
    }
    catch (Exception ex)
    {
      Log.i("Starting", ex.toString() );
    }
  }

  void GoToAllUsers()
  {
    try
    {
      Intent intent = new Intent(this, ActiveSessionActivity.class);
      intent.putExtra("allUsers", false);
      startActivity(intent);
      this.finish();
    }
    catch (Exception ex)
    {
      Log.i("Starting", ex.toString() );
    }
  }

  public void GoToSettings(boolean editNameMode)
  {
    Intent intent = new Intent(this, SettingsActivity.class);
    intent.putExtra("editNameMode", editNameMode);

    startActivity(intent);
  }

  void closeSession() {
    if (_clientServiceBound) {
      // Disconnects only when bound, but navigates to pin entry in either case.
      _clientService.Disconnect();
    }
    GoToPinEntry(false);
  }
}
