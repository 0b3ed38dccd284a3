package org.ralverex.tizencalendarservice;

// a screen of MainActivity: refreshed on state changes, told of the toolbar's menu items
public interface FragmentInterface extends UpdateInterface
{
    void onMenuItem(int resId);
}
