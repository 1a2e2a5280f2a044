/*
 * Static helpers that build and show AlertDialogs and Toasts from any Context. The alertDialog
 * overloads differ in which buttons they add and in whether the dialog can be dismissed without a
 * button. When isBack is false, setCancelable(false) makes a button press the only way out.
 * alertDialogUpdate is the two-button form with yes / no-thanks labels instead of OK / Cancel.
 * Only the overloads without a cancel listener wrap show in a try/catch that prints the exception.
 */
package weltarex.rtrc.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Alert {
	
	/**
	 * Two-button dialog that stays cancelable. A null listener just dismisses the dialog when its
	 * button is pressed.
	 */
	public static void alertDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(msg).setPositiveButton("确定", ok)
				.setNegativeButton("取消", cancel);
		builder.show();
	}
	
	public static void alertDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel, boolean isBack) {
		// isBack true keeps the back key able to dismiss the dialog; false leaves only the two
		// buttons.
		if (isBack) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(title).setMessage(msg)
					.setPositiveButton("确定", ok).setNegativeButton("取消", cancel);
			builder.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(title).setMessage(msg)
					.setPositiveButton("确定", ok).setNegativeButton("取消", cancel)
					.setCancelable(false);
			builder.show();
		}
	}
	
	/**
	 * Same structure as the isBack overload above; only the button labels differ.
	 */
	public static void alertDialogUpdate(Context context, String title, String msg,
			DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel, boolean isBack) {
		if (isBack) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(title).setMessage(msg)
					.setPositiveButton("好", ok).setNegativeButton("不,谢谢", cancel);
			builder.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(title).setMessage(msg)
					.setPositiveButton("好", ok).setNegativeButton("不,谢谢", cancel)
					.setCancelable(false);
			builder.show();
		}
	}
	
	public static void alertDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener ok) {
		try {
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton("确定", ok).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void alertDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener ok, boolean isBack) {
		try {
			if (isBack) {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton("确定", ok).show();
			} else {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton("确定", ok).setCancelable(false).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	
	/**
	 * OK-only dialog. The null listener means the button only dismisses.
	 */
	public static void alertDialog(Context context, String title, String msg) {
		try {
			new AlertDialog.Builder(context).setTitle(title)
					.setMessage(msg).setPositiveButton("确定", null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示Toast提示
	 * @param context  Conext对象
	 * @param duration Toast显示的时间 0.SHORT 1. LONG
	 * @param gravity  Toast显示的位置 
	 * @param bm 需要显示的图像,如果不为NULL
	 * @param pmg 需要显示的文字
	 */
	public static void ShowToast(Context context,final int duration, int gravity, Bitmap bm,String pmg)
	{
		// duration goes straight to makeText, where 0 and 1 are the short and long constants named
		// in the doc comment.
		Toast toast = Toast.makeText(context, pmg, duration);
		// Both offsets are zero, so the toast sits exactly where gravity places it.
		toast.setGravity(gravity, 0, 0);
		if(bm !=null)
		{
		  // The default toast view is cast to LinearLayout. addView at index 0 puts the image
		  // ahead of the message text.
		  LinearLayout toastView = (LinearLayout) toast.getView();
		  ImageView toastImage = new ImageView(context);		 
		  toastImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		  toastImage.setImageBitmap(bm);
		  toastView.addView(toastImage, 0);
	    }	
		toast.show();
	    
	}
}
