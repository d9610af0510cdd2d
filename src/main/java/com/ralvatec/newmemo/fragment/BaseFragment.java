/*
 * Fragment base class whose getLifecycleActivity returns the host from getActivity, which is null
 * while the fragment is detached.
 */
package com.ralvatec.newmemo.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class BaseFragment extends Fragment {
    public BaseFragment() {
        // Required empty public constructor
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

}
