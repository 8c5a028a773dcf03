/*
 * Holds the client's sessions so that a reply can be matched to its session by id; add, remove and
 * find each lock the set's synchronized view, so checks and updates do not interleave.
 */
package com.calvilin.tacacs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class SessionList
{
	private HashSet sessionSet = new HashSet();
	private Set sessionSync = Collections.synchronizedSet(sessionSet);
	
	protected SessionList()
	{
		super();
	}
	
	protected boolean add(TACACSSession ss)
	{
		synchronized(sessionSync)
		{
			if( sessionSet.contains ( ss ) )
			{
				return false;
			}
			sessionSet.add(ss);
			return true;
		}
	}
	
	protected void remove( TACACSSession ss)
	{
		synchronized(sessionSync)
		{
			sessionSet.remove(ss);
		}
	}
	
	TACACSSession find( byte[] sessionId )
	{
	    // The probe session built from the id is compared by equals with each stored session in
	    // turn; null means none matched.
	    TACACSSession ssIn = new TACACSSession(sessionId);

		synchronized(sessionSync)
		{
		    TACACSSession ssOut;
			Iterator itr = sessionSet.iterator();
			while( itr.hasNext() )
			{
				ssOut = (TACACSSession) itr.next();
				
				if( ssIn.equals(ssOut) )
				{
				    return ssOut;
				}
			}
		}
		
		return null;
	}
}
