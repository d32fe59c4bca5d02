/*
 * A DfmItem that also carries an address, username, encrypted password and SSL flag, with hooks to
 * handle and clear API exceptions raised by requests.
 */
package com.soltevo.rre.bautils;

import com.soltevo.autozapi.ApiException;
import com.soltevo.common.zapi.annotation.APIRequest;
import com.soltevo.common.zapi.annotation.APIResponse;

import java.net.InetAddress;

public interface Filer extends DfmItem {
	
	public InetAddress getInetAddr();
	
	public String getUsername();
	
	public String getEncryptedPassword();
	
	public boolean isSsl();
	
	public <S extends APIRequest<T>, T extends APIResponse<S>> void handleApiException(S req, ApiException ae) throws Exception;
	
	public void clearApiException();
	
}// end: Filer
