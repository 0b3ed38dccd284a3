package org.ralverex.tizencalendarservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

// the default screen, for a navigation id that has no screen of its own
public class IntroFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TextView view = new TextView(getContext());
        view.setText(R.string.intro_text);
        return view;
    }
}
