/*
 * Shows a fixed layout with no behaviour of its own, inflated from fragment_blank without
 * attaching it to the container.
 */
package com.calrarix.gb.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrarix.gb.R;

public class BlankFragment extends BaseFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blank, container, false);
    }



}
