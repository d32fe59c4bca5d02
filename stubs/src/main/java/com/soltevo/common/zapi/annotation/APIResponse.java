/*
 * Stand-in (stubs/) for a response type of another library of the same maker, which can't be had
 * here: the type alone, as bautils.Filer and DfmCommand.main name it.
 */
package com.soltevo.common.zapi.annotation;

public interface APIResponse<S> {
}
