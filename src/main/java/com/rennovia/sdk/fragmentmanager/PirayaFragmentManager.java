/*
 * Opens the SDK's screens as fragments inside the host activity's R.id.container. Each public
 * method builds one fragment, attaches any arguments it needs, and hands it to a shared
 * transaction helper. Every screen goes onto the back stack under a tag made from its class name.
 * The static currentScreenType records which of the three major screens (welcome, in-game,
 * offerwall) was opened last; fragments read it later, for example when handling the back button.
 */
package com.rennovia.sdk.fragmentmanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.rennovia.sdk.R;
import com.rennovia.sdk.fragments.AccountTransferFragment;
import com.rennovia.sdk.fragments.InGameFragment;
import com.rennovia.sdk.fragments.LoginFragment;
import com.rennovia.sdk.fragments.OfferwallFragment;
import com.rennovia.sdk.fragments.PasswordResetFragment;
import com.rennovia.sdk.fragments.RegistrationFragment;
import com.rennovia.sdk.fragments.StartFragment;

public class PirayaFragmentManager {

    public enum MajorScreenType {WELCOME, INGAME, OFFERWALL};
    /**
     * Stays null until the start method for StartFragment, InGameFragment or OfferwallFragment has
     * run. The other screens leave it unchanged, so it keeps naming the last major screen beneath
     * them.
     */
    public static MajorScreenType currentScreenType;

    public static void startLoginFragment( FragmentActivity host )
    {
        Fragment fragment = new LoginFragment();
        // The tag is the class's toString(), that is "class " followed by the fully qualified
        // name. The same string is used for findFragmentByTag, replace and the back stack entry.
        startFragmentTransaction(host, fragment, LoginFragment.class.toString());
    }

    public static void startRegistrationFragment(FragmentActivity host)
    {
        Fragment fragment = new RegistrationFragment();
        startFragmentTransaction(host, fragment, RegistrationFragment.class.toString());
    }

    public static void startAccountTransferFragment(FragmentActivity host, String accessToken)
    {
        Fragment fragment = new AccountTransferFragment();
        Bundle b = new Bundle();
        // The key "accessToken" must match the one AccountTransferFragment reads in onCreateView.
        b.putString("accessToken", accessToken);
        fragment.setArguments(b);

        startFragmentTransaction(host, fragment, AccountTransferFragment.class.toString());
    }

    public static void startInGameFragment(FragmentActivity host)
    {
        Fragment fragment = new InGameFragment();
        // Even an empty Bundle makes getArguments() non-null. The in-game and offerwall screens
        // are therefore always shown as newly built and never reused.
        Bundle b = new Bundle();
        fragment.setArguments(b);

        startFragmentTransaction(host, fragment, InGameFragment.class.toString());
        currentScreenType = MajorScreenType.INGAME;
    }

    public static void startOfferwallFragment(FragmentActivity host)
    {
        Fragment fragment;
        fragment = new OfferwallFragment();
        Bundle b = new Bundle();
        fragment.setArguments(b);

        startFragmentTransaction(host, fragment, OfferwallFragment.class.toString());
        currentScreenType = MajorScreenType.OFFERWALL;
    }

    public static void startStartFragment(FragmentActivity host)
    {
        // No arguments are set here, so an existing fragment under the StartFragment tag is reused
        // instead of this one.
        Fragment fragment = new StartFragment();

        startFragmentTransaction(host, fragment, StartFragment.class.toString());
        currentScreenType = MajorScreenType.WELCOME;
    }

    public static void startPasswordResetFragment(FragmentActivity host, String email)
    {
        Fragment fragment = new PasswordResetFragment();
        Bundle b = new Bundle();
        b.putString("key", email);
        fragment.setArguments(b);

        startFragmentTransaction(host, fragment, PasswordResetFragment.class.toString());
    }

    /**
     * replace swaps whatever sits in R.id.container for fragmentToShow, and addToBackStack lets
     * the back button undo that step. commit schedules the transaction rather than running it at
     * once.
     */
    private static void startFragmentTransaction(FragmentActivity host, Fragment fragment, String tag){
        FragmentManager fragmentManager = host.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // If a fragment with this tag is already known to the manager, it is reused and the newly
        // built one is discarded, unless the new one carries arguments, such as a fresh
        // accessToken or email: then it is shown as built.
        Fragment convertedFragment = getFragmentByTag(host, tag);

        Fragment fragmentToShow;
        if(convertedFragment != null && fragment.getArguments() == null)
            fragmentToShow = convertedFragment;
        else
            fragmentToShow = fragment;

        fragmentTransaction.replace(R.id.container, fragmentToShow, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    private static Fragment getFragmentByTag(FragmentActivity host, String tag){
        android.support.v4.app.FragmentManager fragmentManager = host.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        return fragment;
    }
}
