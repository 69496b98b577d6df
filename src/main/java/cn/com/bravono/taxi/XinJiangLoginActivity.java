/*
 * Login screen that looks up a driver by service permit number and stores the driver's profile
 * when one is found. checkUser accepts 1 to 18 digits, disables the submit button during the
 * lookup and calls TaxiData.getTaxiInfo. A null result finishes with RESULT_CODE_NO_USER and hands
 * the entered number back to the caller. A found driver goes through saveUser, which fills the
 * session keys Welcome reads and the static TaxiState.Driver fields, then finishes with
 * RESULT_CODE_OK.
 */
package cn.com.bravono.taxi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.TaxiBean;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.custom.ETEditText;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.datas.TaxiData;
import cn.com.bravono.taxi.datas.UtilData;

public class XinJiangLoginActivity extends BaseActivity {
	
	/**
	 * Result codes for the launching activity; RESULT_CODE_NO_USER comes with the entered number
	 * under the extra "mobile".
	 */
	static final int RESULT_CODE_NO_USER = 1 ; 
	static final int RESULT_CODE_OK = 2 ; 
	
	private HeadView headView;
	private XinJiangLoginActivity self = this;
	private ETEditText mobileEditText;
	private Button submitButton;
	private SessionAdapter session;
	
	private TaxiBean user;
	
	TaxiData taxiData ;
	UtilData utilData ;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.session = new SessionAdapter(self);
		utilData = new UtilData(); 
		taxiData = new TaxiData(); 
		setContentView(R.layout.xinjiang_login);
		
		initHead();
		
		mobileEditText = (ETEditText) findViewById(R.id.login_permit) ;
		
		submitButton = (Button) findViewById(R.id.login_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkUser() ; 
			}
		});
		
	}

	
	private void initHead(){
		headView = (HeadView) findViewById(R.id.headView);
		headView.setTitle(getString(R.string.login));
	}
	
	protected void checkUser(){
		
		final String phone = mobileEditText.getText().toString() ;
		
		
		// Disabled first to block a double submission. It is re-enabled on a validation failure
		// below, or in the lookup callback's complete().
		submitButton.setEnabled( false ) ; 
		
		View errorView = null ;
		String errorMsg = null ; 
		// Example: "123" passes, while "", "12a" or a 19-digit string fail. At most 18 digits
		// keeps Long.valueOf below the long limit.
		if (!phone.matches("\\d{1,18}") ) {
			errorView = mobileEditText ; 
			errorMsg = "请输入正确的服务证号" ; 
		} 
		
		if ( errorView != null ) {
			submitButton.setEnabled( true ) ; 
			Toast.makeText(self, errorMsg, Toast.LENGTH_SHORT).show(); 
			errorView.requestFocus() ;
			errorView.startAnimation(AnimationUtils.loadAnimation(self, R.anim.shake));
			if( errorView instanceof EditText){
				((EditText) errorView).selectAll() ;
			}
		
			
		} else {
			
			final ProgressDialog progressDialog = new ProgressDialog(self) ; 
			progressDialog.setTitle("请稍后") ; 
			progressDialog.setMessage("检查用户中...") ; 
			progressDialog.setIndeterminate(true) ; 
			progressDialog.setCancelable(false) ; 
			
				
			// The progress dialog is shown from onStart and cancelled in complete(), so the
			// callback controls its whole lifetime.
			taxiData.getTaxiInfo(Long.valueOf(phone), new LoadCallback<TaxiBean>() {
				
				@Override
				public void handle(TaxiBean data) {
					
					// A null driver means the number is unknown, so the caller receives it under
					// "mobile" to pass on to registration.
					if( data == null ){
						Toast.makeText(self, R.string.error_regist , Toast.LENGTH_LONG).show();
						
						Intent intent = new Intent(self, XinJiangRegisterActivity.class);
						intent.putExtra( "mobile", phone );
						
						setResult( RESULT_CODE_NO_USER , intent) ; 
						finish() ;
						
					}else{
						user = data;
						saveUser();
					}
				}
				
				@Override
				public void error(Throwable e, int code) {
					super.error(e, code);
					
					if( e instanceof ETException ){
						Toast.makeText(self, e.getMessage() , Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(self, "检查用户失败，可能是网络问题,请稍后重新获取验证码", Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				public void onStart() {
					progressDialog.show() ; 
				}
				
				@Override
				public void complete() {
					
					submitButton.setEnabled( true ) ; 
					progressDialog.cancel() ; 
				}
			}) ; 
		}
		
	}
	
	public void saveUser(){
		// _TAXI_ID holds the driving permit, not the numeric id; Welcome.jumpMobile only checks it
		// for null to decide whether a login exists.
		session.set("_TAXI_ID", String.valueOf(user.getDrivingPermit()));
		session.set("_TAXI_PHONE", user.getPhone());
		session.set("_TAXI_COMPANY", user.getTaxiCompany());
		session.set("_TAXI_NAME", user.getDriverName());
		session.set("_TAXI_NUMBER", user.getTaxiNumber());
		session.set("_TAXI_DRIVINGPERMIT", user.getDrivingPermit());
		
		session.set("_CITY_ID", user.getCityId());
		session.set("_CITY_NAME", user.getCityName());
		TaxiApp.getInstance().setId(user.getId());
		
		TaxiState.Driver.id = user.getId() ; 
		// Welcome later turns the stored _CITY_ID into an Integer as well, when it starts
		// MainService.
		TaxiState.Driver.cityId = Integer.valueOf( user.getCityId() ) ;
		
		setResult( RESULT_CODE_OK ) ; 
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Closes the session and drops the reference so nothing uses it after the activity is
		// destroyed.
		if(session != null){
			//回收资源
			session.close();
			session = null;
		}
		super.onDestroy();
	}
	
	protected void showIpConfirm() {
		
		self.startActivity(new Intent(self, ConfigActivity.class));
		
	}
	
}
