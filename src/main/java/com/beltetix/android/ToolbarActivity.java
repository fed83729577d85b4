/*
 * Provides a shared base screen that either shows a back-navigating toolbar or builds a navigation
 * drawer, depending on the flag passed to setMenu. Drawer selections run after a short delay and
 * open other activities, show dialogs, or start logout. Logout first unregisters the saved push id
 * on the server when one is stored, then clears the session and restarts at login. Permission
 * requests started here come back through onRequestPermissionsResult, which hands the result to
 * MainActivity or TripActivity by type. It also styles tabs and shows a non-cancelable terms
 * dialog until the server confirms agreement.
 */
package com.beltetix.android;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.beltetix.android.dialogs.ChangeLogDialog;
import com.beltetix.android.fragments.SurveyFragment;
import com.beltetix.android.fragments.TripDetailsFragment;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Utils;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONObject;

public class ToolbarActivity extends BaseActivity {

	Toolbar mToolbar;
	DrawerLayout mDrawerLayout;
	/**
	 * Created only in drawer mode; setMenu(true) leaves this and mDrawerLayout null, which is why
	 * onResume null-checks the layout.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	AlertDialog msgDialog;

	private NavigationView navigationView;
	/**
	 * Set only when nav_view exists in drawer mode; setMenuLabels reads it inside a try block, so
	 * a null header just prints a stack trace.
	 */
	View navigationViewHeader;

	/**
	 * Request codes that onRequestPermissionsResult switches on to pick the follow-up action.
	 */
	final private int MY_PERMISSIONS_REQUEST_WRITE = 100;
	final private int MY_PERMISSIONS_REQUEST_LOCATION = 101;

	/**
	 * Needs a content view holding R.id.toolbar, and R.id.drawer_layout in drawer mode. With
	 * scrollableTabs true, the toolbar's up arrow acts as back and no drawer is built.
	 */
	void setMenu(boolean scrollableTabs) {

		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		ActionBar actionBar = getSupportActionBar();
		// In drawer mode the up arrow is off because the drawer toggle puts its own icon on the
		// toolbar.
		actionBar.setDisplayHomeAsUpEnabled(scrollableTabs);
		actionBar.setHomeButtonEnabled(false);

		if (scrollableTabs) {
			mToolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			// setStatusBarColor exists only from API 21, hence the version guard.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(getResources().getColor(R.color.blue_dark));
			}
			// Returning here skips all drawer setup, so drawer-only fields stay null.
			return;
		}

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.blue_dark));
		navigationView = findViewById(R.id.nav_view);
		if (navigationView != null) {
			setupDrawerContent(navigationView);
			// The header is inflated in code so that setMenuLabels can fill its views later.
			navigationViewHeader = navigationView.inflateHeaderView(R.layout.header);
		}
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, 0, 0) {
	          public void onDrawerClosed(View view) {
	              super.onDrawerClosed(view);
	          }
	
	          public void onDrawerOpened(View drawerView) {
	              super.onDrawerOpened(drawerView);
	          }
      };
      // syncState is posted so it runs after the layout pass and the toggle icon matches the
      // drawer's real open or closed state.
      mDrawerLayout.post(new Runnable() {
          @Override
          public void run() {
              mDrawerToggle.syncState();
          }
      });
      mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	
    private void setupDrawerContent(NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						handleMenuClick(menuItem);
						return true;
					}
				});
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		// An empty token first triggers a reload from shared preferences; only if it is still
		// empty is the user logged out.
		if(LUser.Token.length() == 0) {
			LUser.loadSharedPrefs(this);
			if(LUser.Token.length() == 0) {
				Toast.makeText(this, "You've been logged out. Please log in again.", Toast.LENGTH_LONG).show();
				doLogout();
			}
		}

		// Closes a drawer left open when the user navigated away from this screen.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
    }
    
    
	/**
	 * Returns true when write access is already granted; otherwise it starts a request and returns
	 * false, and the answer arrives in onRequestPermissionsResult with code 100.
	 */
	public boolean requireWritePermissions() {
		// Here, thisActivity is the current activity
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE);
            }
            return false;        
        }
		return true;
	}

    
	/**
	 * Returns false whenever a request was started; getLocation then runs from
	 * onRequestPermissionsResult once it is granted.
	 */
	boolean requireLocationPermissions() {
		// Here, thisActivity is the current activity
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;        
        }
		return true;
	}
	
	
	/**
	 * Only the first grant result is checked because each request asks for one permission. An
	 * empty array, as when a request is interrupted, or a denial does nothing.
	 */
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    case MY_PERMISSIONS_REQUEST_WRITE: {
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        // permission was granted, yay!
		    	if (ToolbarActivity.this instanceof MainActivity) {
		    		((MainActivity)this).openCameraIntent();
		    	} else if (this instanceof TripActivity) {
					// In TripActivity the current pager page picks the target: page 0 opens the
					// trip details camera, page 1 the survey photo; other pages do nothing.
					if(((TripActivity)this).mViewPager.getCurrentItem() == 0) {
						((TripDetailsFragment)((TripActivity)this).fragments.get(0)).openCameraIntent();
					} else if(((TripActivity)this).mViewPager.getCurrentItem() == 1) {
						((SurveyFragment)((TripActivity)this).fragments.get(1)).onTakePhoto(null);
					}
		    	}
	    	}
	    } return;
	    // Only MainActivity acts on a location grant; other subclasses ignore it.
	    case MY_PERMISSIONS_REQUEST_LOCATION: {
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        // permission was granted, yay! Do the job
	    		if (this instanceof MainActivity) {
	    			((MainActivity)this).getLocation();
	    		}	    		
	    	}
	    } return;
	    }
	}

	
    /**
     * The drawer starts closing at once and the chosen action runs 200 ms later; item ids not
     * listed fall to the empty default and are ignored.
     */
    private void handleMenuClick(final MenuItem menuItem) {
    	mDrawerLayout.closeDrawer(GravityCompat.START);
    	
    	// delay executing click to make menu smooth
    	new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
                switch(menuItem.getItemId())
                {
                	// Trips only closes the drawers and keeps this activity on screen.
                	case R.id.nav_trips:OnTripsClick(null);
                						break;
                	case R.id.nav_logout: OnLogoutClick(null);
                	                    break;
                	case R.id.nav_messages:
					Intent messagesActivity = new Intent(getApplicationContext(),MessagesActivity.class);
					startActivity(messagesActivity);
					break;
					case R.id.nav_reports:
						Intent intentT = new Intent(getApplicationContext(), ReportsActivity.class);
						startActivity(intentT);
						break;
                	case R.id.nav_help:
					Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
					startActivity(intent);
					break;
					case R.id.nav_language: getLanguages();
					break;
                	case R.id.nav_changelog:
                		new ChangeLogDialog(ToolbarActivity.this).show();
                		break;
                	default:
                }
			}
    	}, 200);
    }
    

	private void OnTripsClick(View v) {
		mDrawerLayout.closeDrawers();
	}
	
	
	/**
	 * Fills the drawer header with the user's name and email and loads two images. Example: Guid
	 * "AB12" gives the avatar path prefix + "images/users/userab12.png".
	 */
	void setMenuLabels() {
		try {
			((TextView)navigationViewHeader.findViewById(R.id.tvCurrentUser)).setText(LUser.Fullname);
			((TextView)navigationViewHeader.findViewById(R.id.tvEmail)).setText(LUser.Email);
			
			String imageUrlUser = Const.getStaticPrefix() + "images/users/user" + LUser.Guid.toLowerCase() + ".png";
			Global.imageLoader.displayImage(imageUrlUser, ((ImageView)navigationViewHeader.findViewById(R.id.ivCurrentUser)));

			String imageUrlSC = Const.getStaticPrefix() + "images/servicecenters/" + LUser.userInfoObj.optString("scguid") + ".png";
			// If the service center image fails to load, the header falls back to the bundled
			// splash1 drawable.
			Global.imageLoader.displayImage(imageUrlSC, ((ImageView)navigationViewHeader.findViewById(R.id.ivSplash)), new SimpleImageLoadingListener() {
		      @Override
		      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		    	 try {
		    		 ((ImageView)navigationViewHeader.findViewById(R.id.ivSplash)).setImageResource(R.drawable.splash1);
		    	 } catch(Exception e) {
		    		 e.printStackTrace();
		    	 }
		      }});
		} catch(Exception e) {
			// Any exception, such as a missing header view, is printed and the labels stay as they
			// were.
			e.printStackTrace();
		}
	}
	
	
	/*
	 * Logout from this phone
	 */
	private void OnLogoutClick(View v) {
		// Nothing happens unless the user confirms; "no" only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.are_you_sure);
		
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int whichButton) {
		    	unregisterAndLogout();
		    }
		}).setNegativeButton(R.string.no, null);
		builder.show();
	}

	
	private void unregisterAndLogout() {
		SharedPreferences prefs = this.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE);
		// unregister device from push notifications on exit
		String regIdSaved = prefs.getString("regId", "");
		// Without a stored push registration id there is nothing to unregister, so logout happens
		// at once.
		if (regIdSaved.length() > 0 ) {
			// Logout is called once the server has answered, or the request has failed.
			String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.unregisterDevice", ApiUtils.serializeStringForParam(regIdSaved));
			Utils.l(url);
			JsonObjectRequest jsonObjReq = new JsonObjectRequest(Method.GET, url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					doLogout();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					doLogout();
				}
			});
			Global.sInstance.addToRequestQueue(jsonObjReq);
		} else {
			doLogout();
		}		
	}
	
	
	private void doLogout() {
		LUser.logout(this);

		// CLEAR_TASK with NEW_TASK leaves the login screen as the only activity in the task, so
		// back cannot return to logged-in screens.
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();		
	}

	
	/*
	 * Make tab icons centered, with more space between them.
	 */
	void themeTabsNew(TabLayout tabLayout, boolean scrollableTabs) {
		// Each tab gets 16 dp of left and right padding, converted to pixels once before the loop.
		int toPixels = Utils.dpToPixel(16f, this);
		if (scrollableTabs) {
			for (int i = 0; i < tabLayout.getTabCount(); i++) {			
				// Tab views are reached through child 0 of the TabLayout, the strip that holds one
				// view per tab.
				LinearLayout tabView = (LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(i);
				tabView.setPadding(toPixels, 0, toPixels, 0);
			}
		}
		// Fixed mode is set in both cases, after any padding.
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
	}
	
	
	/**
	 * icons must hold at least getTabCount() entries, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	void setTabIcons(TabLayout tabLayout, Integer[] icons) {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {			
			tabLayout.getTabAt(i).setIcon(Utils.getTintedDrawable(getResources(), icons[i], R.color.white));     
			// Text is cleared so each tab shows only its white-tinted icon.
			tabLayout.getTabAt(i).setText("");
		}
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
	}
	
	
	public void showTermsDialogIfNeeded() {
		SharedPreferences prefs = this.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE);
		String termsAgreed = prefs.getString("termsAgreed", "");
		// Any non-empty stored value other than the literal text "null" counts as already agreed.
		if (termsAgreed.length() > 0 && !termsAgreed.equals("null")) {
			return;
		}
		
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setView(getLayoutInflater().inflate(R.layout.terms_dialog, null));
		// Not cancelable, so back or an outside tap cannot close it; only the two buttons act.
		build.setCancelable(false);

		msgDialog = build.create();
		// The dialog is shown before its buttons are looked up, since its content view exists only
		// after show().
		msgDialog.show();

		msgDialog.findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolbarActivity.this.makeTermsAgreedCall();
			}
		});

		msgDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining closes this activity, and the dialog shows again on the next check
				// because nothing was stored.
				ToolbarActivity.this.finish();
			}
		});
	}
	

	private void makeTermsAgreedCall() {
		//write to database
		String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.TechAcceptedTerms");
		JsonRequest<JSONObject> jsonObjReq = new JsonObjectRequest(Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Agreement is stored only when the server answers with result true; "YES" then
				// passes the check in showTermsDialogIfNeeded.
				if (response.optBoolean("result", false)) {
					//write to shared preferences
					SharedPreferences prefs = ToolbarActivity.this.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("termsAgreed", "YES");
					ed.apply();
				} else {
					// On a false result the dialog stays open so the user can tap agree again.
					Toast.makeText(ToolbarActivity.this, R.string.no_internet_access, Toast.LENGTH_SHORT).show();
					return;
				}


				msgDialog.dismiss();
			}
		}, null);
		Global.sInstance.addToRequestQueue(jsonObjReq);
	}
}
