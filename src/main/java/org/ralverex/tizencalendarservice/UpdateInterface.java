package org.ralverex.tizencalendarservice;

// responsible for updating an individual view
public interface UpdateInterface
{
    void onUpdateState();
}
