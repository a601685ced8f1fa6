/*
 * Inflates a single-text layout and fills its TextView with the "yizhu" string extra from the host
 * activity's intent. If the extra is missing or empty, the layout's own text stays.
 */
package com.norvorix.ecg.doc;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessFragment;

public class YizhuFragment extends BaseBusinessFragment  {


    private TextView tv;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frg_pass_validate11,null);
        tv = (TextView) view.findViewById(R.id.tv);


        if(!TextUtils.isEmpty(getActivity().getIntent().getStringExtra("yizhu"))){
            tv.setText(getActivity().getIntent().getStringExtra("yizhu"));
        }

        return view;

    }
}
