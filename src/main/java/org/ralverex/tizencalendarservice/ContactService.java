package org.ralverex.tizencalendarservice;

import android.content.Context;

// created by MainActivity; the watch's contact requests are answered as invalid by ProviderService
public class ContactService
{
    public ContactService(Context ctx)
    {
    }
}
