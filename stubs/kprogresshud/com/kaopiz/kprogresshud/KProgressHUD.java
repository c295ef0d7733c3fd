// Stand-in for the KProgressHUD library, written for this project: a small dialog with a spinner and optional label.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {
    /**
     * This stub has only the indeterminate spinner, and the style given to setStyle is stored but
     * never read when the dialog is built; KProgressHUD also offers determinate pie, annular and
     * bar styles and draws whichever one is chosen.
     */
    public enum Style { SPIN_INDETERMINATE }

    private final Context context;
    private Style style = Style.SPIN_INDETERMINATE;
    private String label;
    private boolean cancellable = true;
    private float dimAmount = 0f;
    private Dialog dialog;

    private KProgressHUD(Context context) { this.context = context; }

    public static KProgressHUD create(Context context) { return new KProgressHUD(context); }

    public KProgressHUD setStyle(Style style) { this.style = style; return this; }
    public KProgressHUD setLabel(String label) { this.label = label; return this; }
    public KProgressHUD setCancellable(boolean cancellable) { this.cancellable = cancellable; return this; }
    public KProgressHUD setDimAmount(float dimAmount) { this.dimAmount = dimAmount; return this; }

    public KProgressHUD show() {
        if (isShowing()) return this;
        dialog = buildDialog();
        dialog.show();
        return this;
    }

    public boolean isShowing() { return dialog != null && dialog.isShowing(); }

    public void dismiss() {
        if (isShowing()) dialog.dismiss();
        dialog = null;
    }

    private Dialog buildDialog() {
        float dp = context.getResources().getDisplayMetrics().density;
        Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = Math.round(16 * dp);
        box.setPadding(pad, pad, pad, pad);
        box.setMinimumWidth(Math.round(100 * dp));
        box.setMinimumHeight(Math.round(100 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(10 * dp);
        box.setBackground(bg);

        ProgressBar spinner = new ProgressBar(context); // default style is the indeterminate spinner
        spinner.setIndeterminate(true);
        box.addView(spinner, new LinearLayout.LayoutParams(Math.round(48 * dp), Math.round(48 * dp)));

        if (label != null) {
            TextView text = new TextView(context);
            text.setText(label);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Math.round(8 * dp);
            box.addView(text, lp);
        }

        d.setContentView(box);
        d.setCancelable(cancellable);
        d.setCanceledOnTouchOutside(cancellable);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(dimAmount);
            w.setGravity(Gravity.CENTER);
        }
        return d;
    }
}
