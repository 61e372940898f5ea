/*
 * Stand-in for the base fragment of a vendor library that the registration and password-reset
 * pages (EmailFragment, PhoneFragment) extend; they build their own views in onCreateView and use
 * nothing else from it.
 */
package com.base;

import androidx.fragment.app.Fragment;

public abstract class EchosoftBaseFragment extends Fragment {
}
