/*
 * Builds and shows dialogs with the app's custom AlertDialog and ProgressDialog. The alert and
 * confirm overloads fill in default title, button text, timeout and window type, then hand off to
 * one full method each. Every shown dialog is widened to 92% of the screen width by
 * makeNotFullScreen. A confirm with a positive timeout counts down on its negative button and
 * clicks it at zero. Except in wait, any error while building or showing is printed and null is
 * returned.
 */
package cn.com.bravono.taxi.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.ProgressDialog;

public final class Window {

	static Handler handler = new Handler();

	/**
	 * Shows a non-cancelable dialog with one OK button. The callback gets the clicked button's
	 * which value, and a null callback is skipped.
	 */
	public static Dialog alert(final Context context,
			String title,
			final CharSequence msg, 
			boolean isSystemAlert,
			final Callback<Object> callback) {		
		Dialog d = null;
		try{
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			builder.setMessage(msg);
			builder.setTitle(title);
			builder.setPositiveButton(context.getString(R.string.dialog_ok),new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(callback!=null){
						callback.handle(which);
					}
				}
			});
			d = builder.create();
			if(isSystemAlert){
				// The window type must be set before show() adds the window. TYPE_SYSTEM_ALERT
				// lets it appear without an activity, which needs the system-alert-window
				// permission.
				d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			d.show();
			// Width is adjusted after show(), once the dialog window exists.
			makeNotFullScreen(d);
		}catch(Throwable e){
			e.printStackTrace();
			d = null;
		}
		return d;
	}
	
	public static Dialog alert(final Context context,
			final CharSequence msg,
			boolean isSystemAlert) {		
		return alert(context,context.getString(R.string.dialog_title),msg,isSystemAlert, null);
	}
	public static Dialog alert(final Context context,
			final CharSequence msg,
			boolean isSystemAlert,
			final Callback<Object> callback) {
		return alert(context, context.getString(R.string.dialog_title), msg,isSystemAlert, callback);
	}
	
	
	/**
	 * The full confirm: each button calls its own callback when that callback is not null. A
	 * timeoutSeconds of 0 or less means no countdown.
	 */
	public static Dialog confirm(final Context context,
    		int timeoutSeconds,
            String title,
            final CharSequence msg,
            boolean isSystemAlert,
            final Callback<Object> positiveCallback,
            final Callback<Object> negativeCallback 
            ,String positiveText
            ,String negativeText) {
     
    	AlertDialog d = null;
    	try{
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			 builder.setMessage(msg);
		    
			builder.setTitle(title);
			builder.setPositiveButton(positiveText, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(positiveCallback!=null){
						positiveCallback.handle(which);
					}
				}
			});
			builder.setNegativeButton(negativeText, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(negativeCallback!=null){
						negativeCallback.handle(which);
					}
				}
			});
			
			d = builder.create();
			if (isSystemAlert) {
				d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			d.show();
			if(timeoutSeconds>0){
				// BUTTON2 is the negative-button constant, so the countdown runs on the negative
				// button. Its label is replaced with 忽略 plus the seconds left, whatever
				// negativeText was.
				View btn = d.getButton(DialogInterface.BUTTON2);
				String name = "忽略";
				// timeCounter expects this button's view to contain a TextView with id
				// button_layout_text.
				timeCounter(d,btn, name, timeoutSeconds);
			}
			
			makeNotFullScreen(d);
		}catch(Throwable e){
			e.printStackTrace();
			d = null;
		}
		return d;
    }
	
    public static Dialog confirm(final Context context,
    		String title,
            final CharSequence msg, 
            final Callback<Object> positiveCallback,
            final Callback<Object> negativeCallback) {
        // The short overloads pass timeout 0, a normal window type, and the default OK/Cancel
        // strings unless button text is given.
        return confirm(context,0,title, msg,false,positiveCallback,negativeCallback,context.getString(R.string.dialog_ok),context.getString(R.string.dialog_cancel));
    }
    
    public static Dialog confirm(final Context context,        		
            final CharSequence msg,            
            final Callback<Object> positiveCallback,
            final Callback<Object> negativeCallback) {
        return confirm(context,0,context.getString(R.string.dialog_title), msg,false,positiveCallback,negativeCallback,context.getString(R.string.dialog_ok),context.getString(R.string.dialog_cancel));
    }   
    
    public static Dialog confirm(final Context context,
    		String title,
            final CharSequence msg,
            String positiveText,
            String negativeText,
            final Callback<Object> positiveCallback,
            final Callback<Object> negativeCallback) {
        return confirm(context,0,title, msg,false,positiveCallback,negativeCallback,positiveText,negativeText);
    }
    
    public static Dialog confirm(final Context context,
    		final CharSequence msg,
    		 String positiveText,
             String negativeText,
            final Callback<Object> positiveCallback,
            final Callback<Object> negativeCallback) {
        return confirm(context,0,context.getString(R.string.dialog_title),msg,false,positiveCallback,negativeCallback,positiveText,negativeText);
    } 
    
    public static Dialog confirm(final Context context,
    		int timeoutSeconds,
    		String title,
            final CharSequence msg,
            String positiveText,
            String negativeText,
            final Callback<Object> positiveCallback,
            final Callback<Object> negativeCallback) {
        return confirm(context,timeoutSeconds,title,msg,false,positiveCallback,negativeCallback,positiveText,negativeText);
    }
    
    /*
     * 第一个为确定按钮
     * */
    public static Dialog confirm(Context ctx, String title, CharSequence msg,
            final Callback<Object> callback) {
        // A single callback is bound to the positive button. The negative button gets a null
        // callback, so it runs nothing.
        return confirm(ctx, title, msg,callback, null);
    }
        
    public static Dialog confirm(Context ctx,  CharSequence msg,
            final Callback<Object> callback) {
        return confirm(ctx, ctx.getString(R.string.dialog_title), msg,callback, null);
    }          
    
    
    /**
     * Counts down on the main looper. Each message's arg1 is the seconds left: the label shows
     * text(n), then the message is reposted a second later with n-1, and at 0 the button is
     * clicked. A timeout of 5 shows (5) down to (0), about five seconds.
     */
    public static void timeCounter(final AlertDialog d,
    		final View btn, final String text, int timeout) {       
        if ( timeout >= 0) {
            Handler timer = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                	// Stops the countdown once the dialog is closed, so a dismissed dialog is
                	// never clicked.
                	if(d==null || !d.isShowing()){
                		removeMessages(0);  // 关闭时移除清理定时器
                	}else{
	                    ((TextView)btn.findViewById(R.id.button_layout_text)).setText(
	                    		text + "(" + (msg.arg1) + ")");
	                    if (msg.arg1 == 0) {
	                    	removeMessages(0);
	                        btn.performClick();
	                    }else {
	                        Message message = obtainMessage(0, --msg.arg1, 0);
	                        sendMessageDelayed(message, 1000);
	                    }
                	}                    
                }
            };
            // The post-decrement hands the original timeout to the first message.
            timer.sendMessage( timer.obtainMessage(0, timeout--, 0));
        }
    }

    /**
     * Shows a caller-built view with an OK button whose click goes to the callback when it is not
     * null. Unlike alert and confirm, it does not call setCancelable(false).
     */
    public static Dialog baseWindow(Context ctx, String title, View view,
    		final Callback<Object> callback) {
        Dialog dialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setView(view);
            builder.setPositiveButton(ctx.getString(R.string.dialog_ok), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if(callback!=null){
						callback.handle(which);
					}
                }
            });
            dialog = builder.create();
            dialog.show();
	        makeNotFullScreen(dialog);
        } catch (Throwable t) {
            t.printStackTrace();
            dialog = null;
        }
        return dialog;
    }
    /**
     * Shows a non-cancelable progress dialog that the caller must dismiss. It has no try/catch, so
     * failures reach the caller.
     */
    public static Dialog wait(Context ctx,  String msg) {
        ProgressDialog d = new ProgressDialog(ctx);
        d.setTitle(R.string.dialog_title);
        d.setMessage(msg);
        d.setCancelable(false);
        d.show();
        makeNotFullScreen(d);
        return d;
    }
    
    public static void makeNotFullScreen(Dialog d){
    	android.view.Window w = d.getWindow();
        WindowManager.LayoutParams wmLayoutParams =w.getAttributes();
        WindowManager mWm =  (WindowManager) d.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d2 = mWm.getDefaultDisplay();
        // Only the width changes. On a 1080-pixel-wide display, 1080 × 0.92 = 993.6, which
        // truncates to 993.
        wmLayoutParams.width =(int) (d2.getWidth() * 0.92);
        w.setAttributes(wmLayoutParams);
    }
}
