/*
 * Stand-in for the maker's modified copy of SweetAlertDialog (cn.pedant.SweetAlert, not served): a
 * plain dialog with a title, a content text, an optional custom image, an optional input field
 * (custom-image type after setInitialInputText), a progress wheel for the progress type, and
 * confirm and cancel buttons. The views are built in code; the confirm button takes the colour
 * R.color.rando_second.
 */
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int CUSTOM_IMAGE_TYPE = 4;
    public static final int PROGRESS_TYPE = 5;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private final int alertType;
    private String titleText, contentText, confirmText, cancelText, inputText;
    private int customImageResource;
    private OnSweetClickListener confirmListener, cancelListener;
    private TextView titleView, contentView;
    private EditText inputView;
    private Button confirmButton, cancelButton;

    public SweetAlertDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        this.alertType = alertType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);

        // Only the custom image and progress types get a picture here, so error, success and
        // warning dialogs show no icon, unlike SweetAlertDialog, which draws an animated mark for
        // each.
        if (alertType == CUSTOM_IMAGE_TYPE && customImageResource != 0) {
            ImageView image = new ImageView(context);
            image.setImageResource(customImageResource);
            root.addView(image);
        }
        if (alertType == PROGRESS_TYPE) {
            root.addView(new ProgressBar(context));
        }
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(20);
        root.addView(titleView);
        contentView = new TextView(context);
        contentView.setTextColor(Color.DKGRAY);
        root.addView(contentView);
        if (alertType == CUSTOM_IMAGE_TYPE && inputText != null) {
            inputView = new EditText(context);
            inputView.setText(inputText);
            root.addView(inputView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        cancelButton = new Button(context);
        cancelButton.setBackgroundColor(Color.LTGRAY);
        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) cancelListener.onClick(SweetAlertDialog.this);
                else cancel();
            }
        });
        buttons.addView(cancelButton);
        confirmButton = new Button(context);
        confirmButton.setBackgroundColor(context.getResources().getColor(R.color.rando_second));
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) confirmListener.onClick(SweetAlertDialog.this);
                else dismiss();
            }
        });
        buttons.addView(confirmButton);
        root.addView(buttons);
        setContentView(root);
        updateViews();
    }

    private void updateViews() {
        if (titleView == null) return;
        titleView.setText(titleText);
        contentView.setText(contentText);
        contentView.setVisibility(contentText == null ? View.GONE : View.VISIBLE);
        cancelButton.setText(cancelText);
        cancelButton.setVisibility(cancelText == null ? View.GONE : View.VISIBLE);
        confirmButton.setText(confirmText == null ? "OK" : confirmText);
        confirmButton.setVisibility(alertType == PROGRESS_TYPE && confirmText == null ? View.GONE : View.VISIBLE);
    }

    public SweetAlertDialog setTitleText(String text) {
        titleText = text;
        updateViews();
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        contentText = text;
        updateViews();
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmText = text;
        updateViews();
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        cancelText = text;
        updateViews();
        return this;
    }

    /**
     * The resource is only read when onCreate builds the views, so a call after the dialog is
     * first shown changes nothing here; SweetAlertDialog sets its image view at once.
     */
    public SweetAlertDialog setCustomImage(int resourceId) {
        customImageResource = resourceId;
        return this;
    }

    public SweetAlertDialog setInitialInputText(String text) {
        inputText = text;
        return this;
    }

    public String getInputFeildValue() {
        return inputView == null ? inputText : inputView.getText().toString();
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelListener = listener;
        return this;
    }

    public void dismissWithAnimation() {
        // Dismisses at once, while SweetAlertDialog first plays its closing animation.
        dismiss();
    }
}
