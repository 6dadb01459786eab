/*
 * Shows an error dialog with a fixed title and confirm button. The body is one message for
 * CommunicationFailure and a general message for every other status.
 */
package taxi.shiraz.passenger.util;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;
import taxi.shiraz.shared_module.api.Response;

public class ErrorDialogHelper {
    public static void showFailureDialog(Context context, Response response) {

        String message;

        if (response.getStatus() == Response.StatusCode.CommunicationFailure) {
            message = "اکنون قادر به برقراری راتباط با سرور نیستیم. لطفا اتصال اینترنت خود را بررسی کنید و مجددا تلاش بفرمایید";
        } else {
            message = "متاسفانه در حین انجام عملیات با خطایی مواجه شدیم. لطفا مجددا تلاش کنید.";
        }

        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("عملیات ناموفق!")
                .setContentText(message)
                .setConfirmText("متوجه شدم")
                .show();
    }
}
