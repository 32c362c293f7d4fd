/*
 * Joins TagValueInstance with CipObjectImpl and adds no members of its own.
 */
package com.ab.gti.jucs.cip;

import com.ab.cip.objlib.CipObjectImpl;

public interface TagValueInstanceImpl extends TagValueInstance, CipObjectImpl
{
}
