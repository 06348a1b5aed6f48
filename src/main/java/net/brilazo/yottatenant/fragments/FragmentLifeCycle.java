/*
 * Declares two no-argument callbacks, onPauseFragment and onResumeFragment, for implementers.
 */
package net.brilazo.yottatenant.fragments;

public interface FragmentLifeCycle {

    void onPauseFragment();

    void onResumeFragment();
}
