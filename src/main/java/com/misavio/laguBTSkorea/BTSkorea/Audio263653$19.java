package com.misavio.laguBTSkorea.BTSkorea;

import android.widget.Toast;

//
// Anonymous Class.
//
final class Audio263653$19 implements Runnable {
    final Audio263653 this$0; 
    
    Audio263653$19(Audio263653 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast. The 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
