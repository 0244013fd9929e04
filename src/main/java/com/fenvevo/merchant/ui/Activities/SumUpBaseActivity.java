/*
 * Base screen for the app's activities. It sends the user to login when no one is logged in and
 * the screen needs a token, and otherwise hands setup to subclasses through onSafeCreate. It also
 * checks the token when the app returns from the background and routes the Up button to back.
 * Every activity start and back press gets a slide animation. All fragment swaps funnel into one
 * showFragment, which defaults the tag to the fragment's simple class name; getFragment(Class)
 * relies on that tag.
 */
package com.fenvevo.merchant.ui.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckToken;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.ViewUtils;

public abstract class SumUpBaseActivity extends AppCompatActivity
{
    /**
     * Subclasses build their screen here instead of in onCreate. It is called only when the login
     * check passes, so it can assume a logged-in user whenever requiresAccessToken is true.
     */
    protected abstract void onSafeCreate(final Bundle savedInstanceState);


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        boolean isLoggedIn = CoreState.Instance().get(UserModel.class).isLoggedIn();
        // No logged-in user means the process came back without a session. Screens that override
        // requiresAccessToken to return false are let through anyway.
        if(!isLoggedIn && requiresAccessToken())
        {
            Log.w("App was killed in the background, redirecting to login");

            LoginActivity.startForExpiredAccessToken(false);

            // super.onCreate must still run before finish. Passing null keeps the framework from
            // restoring saved fragments into an activity that is about to close.
            super.onCreate(null);
            finish();
        }
        else
        {
            super.onCreate(savedInstanceState);

            // Only tablets are switched to user-controlled rotation; on other devices the
            // requested orientation is left unchanged.
            if(getResources().getBoolean(R.bool.isTablet))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }

            setUpActionBar();

            // Fragments that are pushed or popped may bring their own menu items, so the options
            // menu is rebuilt on every back stack change.
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged()
                {
                    SumUpBaseActivity.this.supportInvalidateOptionsMenu();
                }
            });

            onSafeCreate(savedInstanceState);
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // The flag is cleared first so the token check runs once per return to the foreground, not
        // on every resume. The check is skipped when no one is logged in.
        if(CoreState.Instance().isAppInBackground())
        {
            CoreState.Instance().setAppInBackground(false);

            if(CoreState.Instance().get(UserModel.class).isLoggedIn())
            {
                rpcManager.Instance().postAction(new rpcActionCheckToken());
            }
        }
    }


    protected boolean requiresAccessToken()
    {
        return true;
    }


    protected void setUpActionBar()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The action bar Up arrow behaves exactly like Back, including its slide-back
            // animation.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed()
    {
        // overridePendingTransition only affects a transition that has already been started, so it
        // is called after super.
        super.onBackPressed();
        animateDown();
    }


    @Override
    public void startActivity(Intent intent)
    {
        // Every activity launched through this method or startActivityForResult gets the forward
        // slide.
        super.startActivity(intent);
        animateUp();
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        super.startActivityForResult(intent, requestCode);
        animateUp();
    }


    protected void setLabel(int id, int num)
    {
        setLabel(id, Integer.toString(num));
    }


    protected void setLabel(int id, CharSequence text)
    {
        ViewUtils.setLabel(this, id, text);
    }


    public void showFragment(Fragment fragment, boolean withBackStack)
    {
        showFragment(R.id.fragment_container, fragment, withBackStack);
    }


    public void slideInFragment(Fragment fragment)
    {
        showFragment(R.id.fragment_container, fragment, false, R.anim.slide_in_right, R.anim.slide_out_left, -1, -1);
    }

    public void fadeInFragment(Fragment fragment)
    {
        showFragment(R.id.fragment_container, fragment, false, R.anim.fade_in, R.anim.fade_out, -1, -1);
    }


    public void showFragment(Fragment fragment, String tag, boolean withBackStack)
    {
        showFragment(R.id.fragment_container, fragment, tag, withBackStack, -1, -1, -1, -1);
    }


    public void showFragment(int container, Fragment fragment, boolean withBackStack)
    {
        showFragment(container, fragment, withBackStack, -1, -1, -1, -1);
    }


    public void showFragment(int container, Fragment fragment, boolean withBackStack, int enterAnim, int exitAnim, int popEnter, int popExit)
    {
        showFragment(container, fragment, fragment.getClass().getSimpleName(), withBackStack, enterAnim, exitAnim, popEnter, popExit);
    }


    /**
     * A value of -1 in any animation argument means no animation. For example, slideInFragment
     * passes slide_in_right and slide_out_left with both pop values at -1 and no back stack, so
     * only the custom enter and exit animations apply. showFragment(fragment, true) passes -1 for
     * all four, so the standard open transition is used and the entry goes on the back stack.
     */
    public void showFragment(int container, Fragment fragment, String tag, boolean withBackStack, int enterAnim, int exitAnim, int popEnter, int popExit)
    {
        // There is no point committing on a finishing activity, so the request is only logged.
        if(isFinishing())
        {
            Log.i("Activity is finishing, not showing fragment");
        }
        else
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if(withBackStack)
            {
                if(popEnter == -1 && popExit == -1)
                {
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }

                transaction.addToBackStack(null);
            }

            if(enterAnim != -1 || exitAnim != -1 || popEnter != -1 || popExit != -1)
            {
                transaction.setCustomAnimations(enterAnim, exitAnim, popEnter, popExit);
            }

            transaction.replace(container, fragment, tag);
            // Allowing state loss lets a swap happen after onSaveInstanceState without throwing an
            // exception. The cost is that the change may be lost if the activity is restored.
            transaction.commitAllowingStateLoss();
        }
    }


    /**
     * A fragment shown with a custom tag through showFragment(fragment, tag, withBackStack) is not
     * found here; look it up with getFragment(String) and that tag.
     */
    public Fragment getFragment(Class<? extends Fragment> fragmentClazz)
    {
        return getFragment(fragmentClazz.getSimpleName());
    }


    public Fragment getFragment(String tag)
    {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }


    @Nullable
    public Fragment getCurrentFragment()
    {
        // Returns null when nothing is in the main fragment container.
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }


    public void animateDown()
    {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    public void animateUp()
    {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
