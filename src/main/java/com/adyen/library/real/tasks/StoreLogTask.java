package com.adyen.library.real.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.library.LogEvent;

import java.util.List;

public class StoreLogTask extends AsyncTask<LogEvent, Void, Void> {
    private static final String LOG_TAG = "adyen-lib-" + StoreLogTask.class.getSimpleName();

    @Override
    protected Void doInBackground(LogEvent... params) {
        return storeEvents(params);
    }

    /**
     * A null array is accepted, but a null element would throw at getLogType.
     */
    protected Void storeEvents(LogEvent... params){
        // store the log events on thread different from the UI one
        Log.i(LOG_TAG, "doInBackground started");
        if(params != null) {
            for(int i=0; i<params.length; i++) {
                LogEvent lg = params[i];
                if(lg.getLogType() == LogEvent.LogType.DIAGNOSE) {
                    // The cutoff is now minus 300,000 ms. For example, now = 1,000,000 ms gives
                    // 700,000.
                    long cutoff = System.currentTimeMillis() - 5 * 60 * 1000; // 5 minutes
                    List<LogEvent> fol = LogDAO.getInstance().findFollowingEvents(lg, cutoff); // skip the diagnose event if a matching one was stored in the last 5 min
                    if (fol != null && fol.size() > 0) {
                        continue;
                    }
                }
                // Non-diagnose events are always inserted.
                LogDAO.getInstance().insert(lg);
            }
        }
        return null;
    }
}
