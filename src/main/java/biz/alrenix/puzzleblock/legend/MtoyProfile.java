/*
 * Account screen that signs a player in, creates an account, resets or changes a password and logs
 * out against a remote profile service, and syncs per-level progress with it. onCreate hides every
 * frame, routes all nine buttons through one click listener, then calls autoLogin, which either
 * shows the not-logged frame or replays a login with the stored credentials. Each request builds a
 * parameter map and runs it on a ProfileFetchTask subclass whose handleResult reads the value
 * under "result" and then switches frames or shows a dialog. Credentials live in the "prefs"
 * preferences file. buildGameData packs nine levels into a 3×10 table that is sent with login and
 * account creation, and restoreGameData writes a returned table back through LevelData.
 */
package biz.alrenix.puzzleblock.legend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class MtoyProfile extends Activity {
	
	/**
	 * Six panels that replace one another; each show*View method makes one of them VISIBLE and the
	 * other five GONE, so a new frame must be added to all six methods and to the hiding block in
	 * onCreate.
	 */
	private FrameLayout loginFrame, createAccountFrame, notLoggedFrame,loggedFrame,resetPasswordFrame,changePasswordFrame;

	private TextView userNameView;
	
    private Button loginSelectButton,createAccountSelectButton,  resetPasswordSelectButton, loginButton,createAccountButton,logoutButton,resetPasswordButton ;
    
    private Button changePasswordSelectButton,changePasswordButton;
	
	private EditText emailLoginField,passwordLoginField,emailCreateField,passwordCreateField,emailResetField,currentPasswordField,newPasswordField ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	
		// Called before setContentView and handed the application context rather than the
		// activity.
		AppController.instance.init(getApplicationContext());
		
		setContentView(R.layout.mtoy_profile);
		
		loginFrame = (FrameLayout) findViewById(R.id.login_frame);		
		createAccountFrame = (FrameLayout) findViewById(R.id.create_account_frame);
		notLoggedFrame = (FrameLayout) findViewById(R.id.not_logged_frame);
		loggedFrame = (FrameLayout) findViewById(R.id.logged_frame);
		resetPasswordFrame = (FrameLayout) findViewById(R.id.reset_password_frame);
		changePasswordFrame = (FrameLayout) findViewById(R.id.change_password_frame);
		userNameView = (TextView) findViewById(R.id.user_name_logged);
		
		emailLoginField = (EditText)findViewById(R.id.text_email);
		passwordLoginField = (EditText)findViewById(R.id.text_password);
		

		
		// All frames start hidden, so no panel shows until autoLogin, or the reply to its request,
		// picks one.
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.GONE);
		notLoggedFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.GONE);
		
		loginSelectButton = (Button) findViewById(R.id.button_login_select);
		loginButton = (Button) findViewById(R.id.button_login);	
		createAccountSelectButton = (Button) findViewById(R.id.button_create_account_select);
		logoutButton = (Button) findViewById(R.id.button_logout);
		resetPasswordSelectButton = (Button) findViewById(R.id.button_reset_password_select);
		resetPasswordButton = (Button) findViewById(R.id.button_reset_password);
		changePasswordSelectButton = (Button) findViewById(R.id.button_change_password_select);
		changePasswordButton = (Button) findViewById(R.id.button_change_password);
		createAccountButton = (Button) findViewById(R.id.button_create_accaount);		
		emailCreateField = (EditText)findViewById(R.id.text_email_create);
		passwordCreateField = (EditText)findViewById(R.id.text_password_create);		
		emailResetField = (EditText)findViewById(R.id.text_email_reset_password);		
		currentPasswordField = (EditText)findViewById(R.id.text_current_password);
		newPasswordField = (EditText)findViewById(R.id.text_new_password);
		
		// One listener serves every button and dispatches on reference identity; a button not
		// matched here does nothing, so a new button needs both a branch and a setOnClickListener
		// call.
		View.OnClickListener l = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v == loginSelectButton){
					showLoginView();
				}else if(v == loginButton){
					login();
				}else if(v == createAccountSelectButton){
					showCreateAccountView();	
				}else if(v == createAccountButton){				
					createAccount();
				}else if(v == logoutButton){
					logout();
				}else if(v == resetPasswordSelectButton){
					showResetPasswordView();
				}else if(v == resetPasswordButton){				
					resetPassword();
				}else if(v == changePasswordSelectButton){
					showChangePasswordView();
				}else if(v == changePasswordButton){				
					changePassword();
				}
			}
		};
		
		loginSelectButton.setOnClickListener(l);
		loginButton.setOnClickListener(l);
		createAccountSelectButton.setOnClickListener(l);
		createAccountButton.setOnClickListener(l);
		logoutButton.setOnClickListener(l);
		resetPasswordSelectButton.setOnClickListener(l);
		resetPasswordButton.setOnClickListener(l);
		changePasswordSelectButton.setOnClickListener(l);
		changePasswordButton.setOnClickListener(l);
		
		// Runs last because its result handler touches the frames and the user-name view looked up
		// above.
		autoLogin();
	}

	/**
	 * Both stored values default to the empty string, so a first run or a run after logout goes
	 * straight to the not-logged frame without a request. Otherwise it logs in again and uploads
	 * the local progress table. A result of 1 restores any returned table before showing the
	 * logged frame, any other result drops to not-logged, a null reply also shows a network error
	 * dialog, and cancelling the task closes the activity.
	 */
	private void autoLogin() {
		final String userName = getStoredUserName(this);
		final String password = getStoredPassword(this);
		if(userName.length() == 0 || password.length() == 0){
			showNotLoggedView();
		}else{
			Map<String, Object> parameters = new HashMap<String, Object>();
        	parameters.put("action", "login");
        	parameters.put("email", userName);
        	parameters.put("password", password);
			// buildGameData as written never returns null, so the app name and score entries are
			// always added.
			Object[][] score = buildGameData(this);
			if(score != null){
				parameters.put("app", "block_puzzle_revolution");
				parameters.put("score", score);
			}
			new ProfileFetchTask(MtoyProfile.this) {
				@Override
				protected void onPostExecute(Object res) {
					handleResult((Map<String, Object>)res);
				}

				@Override
				protected void handleResult( Map<String, Object> res) {
					super.handleResult(res);
					if(res != null){
						// Only an Integer equal to 1 counts as success, because of equals; any
						// other value falls to the not-logged branch.
						if(res.get("result").equals(new Integer(1))){
							if(res.containsKey("score")){
								restoreGameData(MtoyProfile.this, (Object[][])res.get("score"));
							}					
							showLoggedView();
						}else{
							showNotLoggedView();
						}
					}else{
						showMessage(getString(R.string.network_error));
						showNotLoggedView();
					}
				}

				@Override
				protected void onCancelled() {
					finish();
				};
			}.execute(parameters);
		}
	}
	
	/**
	 * Each show*View method sets the same six frames and differs only in which one is VISIBLE.
	 */
	private void showNotLoggedView() {
		notLoggedFrame.setVisibility(View.VISIBLE);
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.GONE);
	}

	private void showLoggedView() {
		notLoggedFrame.setVisibility(View.GONE);
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.VISIBLE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.GONE);	
		// Reads the name from preferences, not from a field, so callers must store the name before
		// calling this; login and createAccount do so on success.
		userNameView.setText(getStoredUserName(this));
	}

	private void showLoginView() {
		notLoggedFrame.setVisibility(View.GONE);
		loginFrame.setVisibility(View.VISIBLE);
		createAccountFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.GONE);

	}
	
	private void showCreateAccountView() {
		notLoggedFrame.setVisibility(View.GONE);
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.VISIBLE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.GONE);
	}
	
	private void showResetPasswordView() {
		notLoggedFrame.setVisibility(View.GONE);
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.VISIBLE);
		changePasswordFrame.setVisibility(View.GONE);
	}
	
	private void showChangePasswordView() {
		notLoggedFrame.setVisibility(View.GONE);
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.VISIBLE);
	}
	
	/**
	 * An empty current or new password closes the activity without contacting the server. The
	 * email sent is the stored user name, not a typed field. On result 1 only the password is
	 * overwritten locally; 7 and 5 map to their dialogs, and any other code is shown as "error"
	 * followed by the number. A null reply leaves the change-password frame open with a network
	 * error dialog.
	 */
	private void changePassword() {
		final String currentPassword = currentPasswordField.getText().toString();
		final String newPassword = newPasswordField.getText().toString();
		final String userName = getStoredUserName(this);
		if(currentPassword.length() == 0 || newPassword.length() == 0){
			finish();
		}else{
        	Map<String, Object> parameters = new HashMap<String, Object>();
        	parameters.put("action", "changePassword");
        	parameters.put("email", userName);
        	parameters.put("currentPassword", currentPassword);
        	parameters.put("newPassword", newPassword);

			new ProfileFetchTask(MtoyProfile.this) {
				@Override
				protected void onPostExecute(Object res) {
					handleResult((Map<String, Object>)res);
				}

				@Override
				protected void handleResult( Map<String, Object> res) {
					super.handleResult(res);
					if(res != null){
						// Unboxed with a cast, so the reply must carry an Integer under "result".
						int serverResult = (Integer)res.get("result");
						if(serverResult == 1){
							storePassword(MtoyProfile.this, newPassword);
							showMessage(getString(R.string.password_has_changed));
							showLoggedView();
						}else if(serverResult == 7){
							showMessage(getString(R.string.invalid_email_or_password));
						}else if(serverResult == 5){
							showMessage(getString(R.string.password_not_valid));
						}else{
							showMessage("error " + serverResult);
						}
					}else{
						showMessage(getString(R.string.network_error));
					}
				}				
			}.execute(parameters);;
		}
	}
	
	/**
	 * An empty email closes the activity. On result 1 both stored credentials are cleared, so the
	 * next autoLogin skips the request, and the not-logged frame is shown. 6 shows the
	 * email-not-found dialog, other codes show "error" and the number, and a null reply keeps this
	 * frame open.
	 */
	private void resetPassword() {
		final String email = emailResetField.getText().toString();
		if(email.length() == 0){
			finish();
		}else{
        	Map<String, Object> parameters = new HashMap<String, Object>();
        	parameters.put("action", "resetPassword");
        	parameters.put("email", email);

			new ProfileFetchTask(MtoyProfile.this) {
				@Override
				protected void onPostExecute(Object res) {
					handleResult((Map<String, Object>)res);
				}

				@Override
				protected void handleResult( Map<String, Object> res) {
					super.handleResult(res);
					if(res != null){
						int serverResult = (Integer)res.get("result");
						if(serverResult == 1){
							storeUserName(MtoyProfile.this, "");
							storePassword(MtoyProfile.this, "");
							showMessage(getString(R.string.new_password_been_sent));
							showNotLoggedView();
						}else if(serverResult == 6){
							showMessage(getString(R.string.email_not_exist));
						}else{
							showMessage("error " + serverResult);
						}
					}else{
						showMessage(getString(R.string.network_error));
					}
				}				
			}.execute(parameters);;
		}
	}
	
	/**
	 * An empty email or password returns to the not-logged frame. Like login, the request carries
	 * the local progress table. On result 1 the typed credentials are stored before showLoggedView
	 * reads the name, and a returned table is restored. 3, 4 and 5 map to the taken-email,
	 * invalid-email and invalid-password dialogs; a null reply or a cancelled task shows a network
	 * error and goes back to not-logged.
	 */
	private void createAccount() {
		final String email = emailCreateField.getText().toString();
		final String password = passwordCreateField.getText().toString();
		if(email.length() == 0 || password.length() == 0){
			showNotLoggedView();
		}else{
            	Map<String, Object> parameters = new HashMap<String, Object>();
            	parameters.put("action", "createAccount");
            	parameters.put("email", email);
            	parameters.put("password", password);
    			Object[][] score = buildGameData(this);
    			if(score != null){
    				parameters.put("app", "block_puzzle_revolution");
    				parameters.put("score", score);
    			}
			new ProfileFetchTask(MtoyProfile.this) {
				@Override
				protected void onPostExecute(Object res) {
					handleResult((Map<String, Object>)res);
				}

				@Override
				protected void handleResult( Map<String, Object> res) {
					super.handleResult(res);
					if(res != null){
						int serverResult = (Integer)res.get("result");
						if(serverResult == 1){
							storeUserName(MtoyProfile.this, email);
							storePassword(MtoyProfile.this, password);
							if(res.containsKey("score")){
								restoreGameData(MtoyProfile.this, (Object[][])res.get("score"));
							}					
							showLoggedView();
						}else if(serverResult == 3){
							showMessage(getString(R.string.email_already_taken));
						}else if(serverResult == 4){
							showMessage(getString(R.string.email_not_valid));
						}else if(serverResult == 5){
							showMessage(getString(R.string.password_not_valid));
						}else{
							showMessage("error " + serverResult);
						}
					}else{
						showMessage(getString(R.string.network_error));
						showNotLoggedView();
					}
				}

				@Override
				protected void onCancelled() {
					showMessage(getString(R.string.network_error));
					showNotLoggedView();
				}				
			}.execute(parameters);
		}
	}

	/**
	 * Clears both stored values, so autoLogin in the next onCreate sees empty strings and sends
	 * nothing. Local level progress is left untouched.
	 */
	private void logout() {
		storePassword(this, "");
		storeUserName(this, "");
		showNotLoggedView();
	}

    /**
     * Writes the current wall-clock millis under "ltss" in the "pref" file, which is separate from
     * the "prefs" file that holds the credentials; restoreGameData calls it first.
     */
    public static void saveLastSyncTime(Context context) {
    	SharedPreferences.Editor editor  = context.getSharedPreferences("pref",Context.MODE_PRIVATE).edit();
    	editor.putLong("ltss", System.currentTimeMillis()).commit();
    }
    
    /**
     * Unlike createAccount, this shows the logged view before the returned table is restored. Any
     * result other than 1 shows the invalid-credentials dialog whatever the code, and a null reply
     * keeps the login frame open.
     */
    private void login() {
		final String email = emailLoginField.getText().toString();
		final String password = passwordLoginField.getText().toString();
		if(email.length() == 0 || password.length() == 0){
			showNotLoggedView();
		}else{
        	Map<String, Object> parameters = new HashMap<String, Object>();
        	parameters.put("action", "login");
        	parameters.put("email", email);
        	parameters.put("password", password);
    		Object[][] score = buildGameData(this);
    		if(score != null){
    				parameters.put("app", "block_puzzle_revolution");
    				parameters.put("score", score);
    		}
			new ProfileFetchTask(MtoyProfile.this) {
				@Override
				protected void onPostExecute(Object res) {
					handleResult((Map<String, Object>)res);
				}

				@Override
				protected void handleResult( Map<String, Object> res) {
					super.handleResult(res);
					if(res != null){
						if(res.get("result").equals(new Integer(1))){
							storeUserName(MtoyProfile.this, email);
							storePassword(MtoyProfile.this, password);
							showLoggedView();
							if(res.containsKey("score")){
								restoreGameData(MtoyProfile.this, (Object[][])res.get("score"));
							}
						}else{
							showMessage(getString(R.string.invalid_email_or_password));
						}
					}else{
						showMessage(getString(R.string.network_error));
					}
				}

				@Override
				protected void onCancelled() {
					showMessage(getString(R.string.network_error));
					showNotLoggedView();
				};
			}.execute(parameters);
		}
	}
    
	/**
	 * Any exception from building or showing the dialog is swallowed, so the result handlers that
	 * call this go on to their next step.
	 */
	private void showMessage(String message) {
		try{
			AlertDialog.Builder builder =  new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.close), null);
			builder.show();
		}catch (Exception e) {
		}
	}
	
    /**
     * Credentials are read from and written to the "prefs" file, with the empty string meaning
     * absent; commit writes synchronously.
     */
    private static String getStoredPassword(Context context) {
    	SharedPreferences p = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    	return p.getString("password", "");
    }

    private static void storePassword(Context context, String password) {
    	SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
    	editor.putString("password", password).commit();
    }
 
    private static String getStoredUserName(Context context) {
    	SharedPreferences p = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    	return p.getString("userName", "");
    }

    private static void storeUserName(Context context, String userName) {
    	SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
    	editor.putString("userName", userName).commit();
    }

    /**
     * Returns the Java-serialized bytes of o, or null if writing throws. A null solved set is
     * written as a serialized null, so the array is still non-null.
     */
    public static byte[] serialize(Serializable o) {
    	byte data[] = null;
    	try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		ObjectOutputStream oos= new ObjectOutputStream(baos);
    		oos.writeObject(o);
    		oos.flush();
    		data = baos.toByteArray();
    		oos.close();
    		baos.close();
    	} catch (Exception e) {
    	}
    	return data;
    }

    /**
     * Returns the first object read from data, or null when the array is null or malformed, or the
     * cast fails, because every exception is caught.
     */
    public static Serializable deserialize(byte[] data) {
    	Serializable o = null;
    	try {
    		ByteArrayInputStream bais = new ByteArrayInputStream(data);
    		ObjectInputStream ois= new ObjectInputStream(bais);
    		o = (Serializable) ois.readObject();
    		ois.close();
    		bais.close();
    	} catch (Exception e) {
    	}
    	return o;
	}

    /**
     * Resolves only java.util.BitSet and the long[] class ("[J") that holds its words; any other
     * class or a proxy raises InvalidClassException, which is caught, so the method returns null.
     * A null or non-byte-array-backed entry likewise yields a null set, and a serialized null
     * yields null.
     */
    private static BitSet deserializeBitSet(byte[] data) {
    	BitSet o = null;
    	try {
    		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)) {
    			@Override
    			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    				String name = desc.getName();
    				if (!BitSet.class.getName().equals(name) && !"[J".equals(name)) {
    					throw new InvalidClassException(name);
    				}
    				return super.resolveClass(desc);
    			}

    			@Override
    			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
    				throw new InvalidClassException("proxy");
    			}
    		};
    		o = (BitSet) ois.readObject();
    		ois.close();
    	} catch (Exception e) {
    	}
    	return o;
    }
    
    /**
     * Expects the layout from buildGameData: row 0 labels, row 1 Long scores, row 2 serialized
     * BitSets. A column whose label is null is left alone, so a partial table only overwrites the
     * levels it fills. For example, a non-null score[0][7] with score[1][7] = 120L sets level
     * index 6 to a score of 120.
     */
    public static void restoreGameData(Context context, Object[][] score){    	
    	
    	// Stamped before any level is written, even if every column is null.
    	saveLastSyncTime(context);
    	  
		LevelData lv1 = LevelData.forLevel(context, 0);
		LevelData lv2 = LevelData.forLevel(context, 1);
		LevelData lv3 = LevelData.forLevel(context, 2);
		LevelData lv4 = LevelData.forLevel(context, 3);
		LevelData lv5 = LevelData.forLevel(context, 4);
		LevelData lv6 = LevelData.forLevel(context, 5);
		LevelData lv7 = LevelData.forLevel(context, 6);
		LevelData lv8 = LevelData.forLevel(context, 7);
		LevelData lv9 = LevelData.forLevel(context, 8);    	
    	
		// The Long cast and intValue narrow the server value; a non-Long entry throws
		// ClassCastException out of this method.
		if(score[0][0] != null){
			lv1.setScore(((Long)score[1][0]).intValue());
			lv1.solved = deserializeBitSet((byte[])score[2][0]);
			LevelData.saveProgress(context, lv1);
		}
		if(score[0][1] != null){
			lv2.setScore(((Long)score[1][1]).intValue());
			lv2.solved = deserializeBitSet((byte[])score[2][1]);
			LevelData.saveProgress(context, lv2);
		}
		if(score[0][2] != null){
			lv3.setScore(((Long)score[1][2]).intValue());
			lv3.solved = deserializeBitSet((byte[])score[2][2]);
			LevelData.saveProgress(context, lv3);
		}
		if(score[0][3] != null){
			lv4.setScore(((Long)score[1][3]).intValue());
			lv4.solved = deserializeBitSet((byte[])score[2][3]);
			LevelData.saveProgress(context, lv4);
		}
		
		if(score[0][4] != null){
			lv5.setScore(((Long)score[1][4]).intValue());
			lv5.solved = deserializeBitSet((byte[])score[2][4]);
			LevelData.saveProgress(context, lv5);
		}			
		if(score[0][5] != null){
			lv6.setScore(((Long)score[1][5]).intValue());
			lv6.solved = deserializeBitSet((byte[])score[2][5]);
			LevelData.saveProgress(context, lv6);
		}
		// Column 6 holds the total and is skipped, so level indexes 6 to 8 read columns 7 to 9.
		if(score[0][7] != null){
			lv7.setScore(((Long)score[1][7]).intValue());
			lv7.solved = deserializeBitSet((byte[])score[2][7]);
			LevelData.saveProgress(context, lv7);
		}
		if(score[0][8] != null){
			lv8.setScore(((Long)score[1][8]).intValue());
			lv8.solved = deserializeBitSet((byte[])score[2][8]);
			LevelData.saveProgress(context, lv8);
		}
		if(score[0][9] != null){
			lv9.setScore(((Long)score[1][9]).intValue());
			lv9.solved = deserializeBitSet((byte[])score[2][9]);
			LevelData.saveProgress(context, lv9);
		}
    }

	/**
	 * Builds three parallel rows of ten entries: labels, scores as Long, and serialized solved
	 * sets. Level index i goes to column i for i below 6 and to column i+1 after that, because
	 * column 6 holds the total with a null set entry. For example, nine scores of 100, 0, 50, 0,
	 * 0, 0, 0, 0 and 30 put 180 in column 6.
	 */
	public static Object[][] buildGameData(Context context) {
		Object[][] result = new Object[][]{new String[10], new Long[10], new byte[10][]};
		LevelData lv1 = LevelData.forLevel(context, 0);
		LevelData lv2 = LevelData.forLevel(context, 1);
		LevelData lv3 = LevelData.forLevel(context, 2);
		LevelData lv4 = LevelData.forLevel(context, 3);
		LevelData lv5 = LevelData.forLevel(context, 4);
		LevelData lv6 = LevelData.forLevel(context, 5);
		LevelData lv7 = LevelData.forLevel(context, 6);
		LevelData lv8 = LevelData.forLevel(context, 7);
		LevelData lv9 = LevelData.forLevel(context, 8);
		
		result[0][0] = "lp1";
		result[1][0] = new Long(lv1.getScore());
		result[2][0] = serialize(lv1.solved);
		
		result[0][1] = "lp2";
		result[1][1] = new Long(lv2.getScore());
		result[2][1] = serialize(lv2.solved);
		
		result[0][2] = "lp3";
		result[1][2] = new Long(lv3.getScore());
		result[2][2] = serialize(lv3.solved);
		
		result[0][3] = "lp4";
		result[1][3] = new Long(lv4.getScore());
		result[2][3] = serialize(lv4.solved);
		
		result[0][4] = "lp5";
		result[1][4] = new Long(lv5.getScore());
		result[2][4] = serialize(lv5.solved);
		
		result[0][5] = "lp6";
		result[1][5] = new Long(lv6.getScore());
		result[2][5] = serialize(lv6.solved);
		
		result[0][6] = "sum";
		// Summed as int before boxing, over all nine levels, including the three stored in the
		// columns after this one.
		result[1][6] = new Long(lv1.getScore() + lv2.getScore() + lv3.getScore() + lv4.getScore() + lv5.getScore() + lv6.getScore() + lv7.getScore() + lv8.getScore() + lv9.getScore());
		result[2][6] = null;
		
		result[0][7] = "lp7";
		result[1][7] = new Long(lv7.getScore());
		result[2][7] = serialize(lv7.solved);
		
		result[0][8] = "lp8";
		result[1][8] = new Long(lv8.getScore());
		result[2][8] = serialize(lv8.solved);
		
		result[0][9] = "lp9";
		result[1][9] = new Long(lv9.getScore());
		result[2][9] = serialize(lv9.solved);
		
		return result;
	}    
}
