/*
 * Shows the launcher layout and routes each button click. The first four buttons open their screen
 * activities by position in the arrays, and the last two run their store-link classes.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

/**
 * The launcher: one button for each section of the app.
 */
public class MainActivity extends AndromoActivity implements View.OnClickListener {
    /**
     * The first SCREENS.length entries must line up with SCREENS, because onClick pairs the two
     * arrays by position; the remaining ids are handled by the switch.
     */
    private static final int[] BUTTONS = {R.id.audio_263650, R.id.audio_263652, R.id.audio_263653, R.id.audio_263654, R.id.market_222144, R.id.market_222145};
    /** The screens that the first buttons open, in the same order. */
    private static final Class<?>[] SCREENS = {Audio263650.class, Audio263652.class, Audio263653.class, Audio263654.class};

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public void onClick(View view) {
        // The store-link ids sit past SCREENS.length, so the loop never matches them and only the
        // switch acts on them.
        for (int i = 0; i < SCREENS.length; i++) {
            if (view.getId() == BUTTONS[i]) {
                startActivity(new Intent(this, SCREENS[i]));
            }
        }
        switch (view.getId()) {
        case R.id.market_222144:
            new Market222144().runIntent(this);
            break;
        case R.id.market_222145:
            new Market222145().runIntent(this);
            break;
        default:
            break;
        }
    }
}
