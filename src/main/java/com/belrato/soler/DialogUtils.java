/*
 * Static helpers for alert dialogs and toasts. showDialog builds an alert with a warning icon, a
 * title, a message and one or two buttons whose handlers do nothing, so a click only dismisses the
 * dialog. showToast shows a long toast offset by 50 pixels on the y axis.
 */
package com.belrato.soler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

public class DialogUtils {
    public static void showDialog(Context myContext,Boolean multiMenu,
            String title, String mensaje, String btn1, String btn2){
            AlertDialog.Builder dialog;
            // When true, the dialog gets btn1 as the positive button and btn2 as the negative one;
            // when false, it gets btn1 alone. A null Boolean throws on unboxing here.
            if(multiMenu){
                dialog = new AlertDialog.Builder(myContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(mensaje)
                .setPositiveButton(btn1,
                        new DialogInterface.OnClickListener() {
                        @Override
                            public void onClick(DialogInterface dialog, int which) {
                        }
                })
                .setNegativeButton(btn2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }else{
                dialog = new AlertDialog.Builder(myContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(mensaje)
                .setPositiveButton(btn1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
            // show() creates and displays the dialog in one step, so the caller never holds a
            // reference that could dismiss it later.
            dialog.show();
    }

    public static void showToast(Context mCtx, String mensaje){
   	 Toast toast= Toast.makeText(mCtx, mensaje, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.NO_GRAVITY, 0, 50);
        toast.show();
    }
}
