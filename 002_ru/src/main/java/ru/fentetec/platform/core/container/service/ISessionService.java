/*
 * Contract for recording a session's commission and remote client host and address.
 */
package ru.fentetec.platform.core.container.service;

public interface ISessionService {

  void setSessionInformation(Integer commission, String remoteHost, String remoteAddr);

}
