package me.everything.mole.ui.activities.permissions;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import me.everything.mole.ui.activities.BaseMoleActivity;

import unnamed.IntArrayUtils;

/**
 * This activity handles all user permissions logic.
 * Request codes: 0 - camera, 1 - contacts, 2 - storage.
 */
public class PermissionsActivity extends BaseMoleActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	// Init logger:
	private static final String TAG = PermissionsActivity.class.getSimpleName();
	
	/**
	 * Each group goes with its own request code: 0 camera, 1 contacts, 2 storage.
	 * onRequestPermissionsResult dispatches on these.
	 */
	private static String[] contactsPermissions = {android.Manifest.permission.READ_CONTACTS};
	private static String[] cameraPermissions = {android.Manifest.permission.CAMERA};
	private static String[] storagePermissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
	
	/**
	 * Checked on every resume. The permission dialog pauses the activity, so after each answer the
	 * check runs again until everything is granted; only then is 800 returned.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		
		if(hasAllPermissions()){
			// Set result that the user has given all permissions:
			setResult(800);
			
			// Finish with the result: 
			finish();
		}
	
	}

	private boolean hasAllPermissions(){
		
		// && short-circuits, so each resume requests only the first missing group, in the order
		// contacts, camera, storage.
		return (hasContactsPermission() && hasCameraPermission() && hasStoragePermission());
	}
	
	
	private boolean hasContactsPermission(){
		boolean hasPermission = true;
		
		// Check Contacts permissions:
		int contactsPermission = ActivityCompat.checkSelfPermission(PermissionsActivity.this, android.Manifest.permission.READ_CONTACTS);
		
		if (contactsPermission != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Contact permissions has NOT been granted. Requesting permissions.");
            
            // Both branches make the same request, so the rationale check does not change
            // behaviour.
            if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionsActivity.this,android.Manifest.permission.READ_CONTACTS)) {
            	
            	ActivityCompat.requestPermissions(PermissionsActivity.this, contactsPermissions, 1);

            } else {

                // Contact permissions have not been granted yet. Request them directly.
                ActivityCompat.requestPermissions(PermissionsActivity.this, contactsPermissions, 1);
            }
            
            // False means a request has just been issued for this group.
            hasPermission = false;
        } 
		
		return hasPermission;
	}
	
	private boolean hasCameraPermission(){
		boolean hasPermission = true;
		
		// Check Camera permission:

	    int cameraPermission = ActivityCompat.checkSelfPermission(PermissionsActivity.this, android.Manifest.permission.CAMERA);
	    
		if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
	        Log.i(TAG, "Camera permissions has NOT been granted. Requesting permissions.");
	
	        // Permission is not granted
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionsActivity.this,android.Manifest.permission.CAMERA)) {
	
				ActivityCompat.requestPermissions(PermissionsActivity.this, cameraPermissions, 0);
	
	        } else {
	
	            // Camera permission have not been granted yet. Request them directly.
				ActivityCompat.requestPermissions(PermissionsActivity.this, cameraPermissions, 0);
	         }
	        hasPermission = false;
	    } 
		
		return hasPermission;
	}
	
	private boolean hasStoragePermission(){
		boolean hasPermission = true;
		
		// Check Storage permission:

	    int writeStoragePermission = ActivityCompat.checkSelfPermission(PermissionsActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    // Storage counts as granted only when both read and write are granted. If either is
	    // missing, both are requested together.
	    int readStoragePermission = ActivityCompat.checkSelfPermission(PermissionsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		
	    // Get 'storage permission' permission state
		if (writeStoragePermission != PackageManager.PERMISSION_GRANTED || readStoragePermission != PackageManager.PERMISSION_GRANTED) {
	        Log.i(TAG, "Camera permissions has NOT been granted. Requesting permissions.");
	
	        // Permission is not granted
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionsActivity.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(PermissionsActivity.this,android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
	
				ActivityCompat.requestPermissions(PermissionsActivity.this, storagePermissions, 2);
	
	        } else {
	
	            // Storage permission have not been granted yet. Request them directly.
				ActivityCompat.requestPermissions(PermissionsActivity.this, storagePermissions, 2);
	         }
	        hasPermission = false;
	    } 
		
		return hasPermission;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {


	    // A denial only shows a toast. The activity stays, and the next resume requests again.
	    if (requestCode == 0) {
	        Log.i(TAG, "Received response for Camera permission request.");

	        // Check if the only required permission has been granted
	        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            // Camera permission has been granted.
	        	Log.i(TAG, "CAMERA permission has now been granted. Showing preview.");
	        	
	        } else {
	        	Log.i(TAG, "CAMERA permission was NOT granted.");
	        	Toast.makeText(PermissionsActivity.this, "You must grant Camera permissions in order to use this app", Toast.LENGTH_LONG).show();
	        }
	    } else if (requestCode == 1){
	    	Log.i(TAG, "Received response for Contact permissions request.");

	        // Check if all required permissions have been granted
	        if (!IntArrayUtils.isAllZero(grantResults)) {
	        	Log.i(TAG, "Contacts permissions were NOT granted.");
	        	Toast.makeText(PermissionsActivity.this, "You must grant Contacts permissions in order to use this app", Toast.LENGTH_LONG).show();
	        }
	        
	    }else if (requestCode == 2){
	    	Log.i(TAG, "Received response for Storage permissions request.");

	        // Check if all required permissions have been granted
	        if (!IntArrayUtils.isAllZero(grantResults)) {
	        	Log.i(TAG, "Storage permissions were NOT granted.");
	        	Toast.makeText(PermissionsActivity.this, "You must grant Storage permissions in order to use this app", Toast.LENGTH_LONG).show();
	        }
	        
	    } else {
	        // Codes other than 0, 1 and 2 are left to the base class.
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
			
		
	}
	
	
	
	
}
