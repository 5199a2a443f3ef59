/*
 * Shows a warning dialog with a "don't show again" check box. When the user confirms with the box
 * ticked, it turns the warning off in the shared settings and writes the whole settings object
 * back to app-private storage. onCreateDialog must run before checkIfDontShow, because it creates
 * the check box that the OK handler reads.
 */
package org.talvitec.upods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

@SuppressLint("NewApi")
public class DialogWarning extends DialogFragment{
   
	CheckBox checkBox;
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    
	    checkBox = new CheckBox(getActivity());
        checkBox.setText(getActivity().getResources().getString(R.string.dont_show_again));

        
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        
        linearLayout.addView(checkBox);
        // Indents the check box 10 pixels from the left edge; the other sides stay at zero.
        linearLayout.setPadding(10, 0, 0,0);
        
    	  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    	  alertDialogBuilder.setView(linearLayout);
    	  alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.keep_last));
    	  alertDialogBuilder.setMessage(getActivity().getResources().getString(R.string.keep_last_text));
    
    	  alertDialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	
    	    	 // Only the positive button saves; closing the dialog any other way leaves the
    	    	 // setting as it was.
    	    	 checkIfDontShow();

    	    }
    	  });

    	  return alertDialogBuilder.create();
    	  
    }
    
    public void checkIfDontShow(){
    	
    	if(checkBox.isChecked()){
    		
    		// The in-memory flag changes first so that the object serialized below already carries
    		// it.
    		MySingltone.getAllSettings().showKeepWarning = false;
    		
    		try
    		{
    		// Opening without append replaces the file, so it holds one settings object rather
    		// than a growing stream of them.
    		FileOutputStream fos = getActivity().openFileOutput(MySingltone.FILE_NAME, Context.MODE_PRIVATE);
    		ObjectOutputStream os = new ObjectOutputStream(fos);
    		os.writeObject(MySingltone.getAllSettings());
    		os.close();
    		}
    		catch(Exception e)
    		{
    			// A failed write is only logged, and the in-memory flag stays false for this run
    			// either way.
    			Log.v("Settings saving",e.toString());
    		}  
    		
    	}
    	
    }

}
