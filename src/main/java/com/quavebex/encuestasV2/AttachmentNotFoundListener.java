/*
 * Click handler that reads a string resource, parses it as HTML so any markup shows as styled
 * text, and passes it to PollUtils.showToast with Toast.LENGTH_LONG.
 */
package com.quavebex.encuestasV2;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Toast;

import corp.msc.pro.R;

public class AttachmentNotFoundListener implements View.OnClickListener
{
    /**
     * The context is used at click time to resolve the resource and show the toast.
     */
    public AttachmentNotFoundListener(Context context) {
        this.context = context;
    }

    private Context context;

    @Override
    public void onClick(View view) {
        Spanned message = Html.fromHtml(context.getString(R.string.poll_attachment_file_not_found));
        PollUtils.showToast(context, message, Toast.LENGTH_LONG);
    }
}
