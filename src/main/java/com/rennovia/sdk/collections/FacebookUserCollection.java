/*
 * Keeps one shared, in-memory list of Facebook users built from Graph user objects, storing only
 * id and name and skipping any id already stored. Single-user and list inserts both go through the
 * same duplicate check, and the read methods return new lists of ids or matching models in
 * insertion order.
 */
package com.rennovia.sdk.collections;

import com.facebook.model.GraphUser;
import com.rennovia.sdk.models.FacebookUserModel;

import java.util.ArrayList;
import java.util.List;

public class FacebookUserCollection
{
    private ArrayList<FacebookUserModel> users = new ArrayList<FacebookUserModel>();
    private static FacebookUserCollection instance;

    public static FacebookUserCollection getInstance()
    {
        if(instance == null)
            instance = new FacebookUserCollection();
        return instance;
    }

    public void insert(List<GraphUser> _users)
    {
        if(_users != null)
            for(GraphUser user : _users)
                insert(user);
    }

    public void insert(GraphUser _user)
    {
        if(_user == null) return;
        // Duplicates are found by a linear scan of stored ids, so inserting a user whose id is
        // already present keeps the first name seen.
        if(doesExist(_user.getId()) == false)
        {
            FacebookUserModel user = new FacebookUserModel(_user.getId(),_user.getName());
            users.add(user);
        }
    }

    public boolean doesExist(String id)
    {
        for(FacebookUserModel user : users)
        {
            if(user.getId().equals(id))
                return true;
        }
        return false;
    }

    public ArrayList<String> getAllUserIds()
    {
        ArrayList<String> ids = new ArrayList<String>();
        for(FacebookUserModel user : users)
            ids.add(user.getId());
        return ids;
    }

    public ArrayList<FacebookUserModel> getUsersByIdsMany(ArrayList<String> ids)
    {
        ArrayList<FacebookUserModel> list = new ArrayList<FacebookUserModel>();
        for(FacebookUserModel user : users)
        {
            // Results follow stored order, not the order of ids; an id listed twice still yields
            // one model, and ids that are not stored are ignored.
            if(ids.contains(user.getId()))
                list.add(user);
        }
        return list;
    }
}
