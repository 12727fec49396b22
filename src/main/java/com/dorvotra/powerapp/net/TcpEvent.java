/*
 * Declares one callback method; each network event reaches its listener as two strings.
 */
package com.dorvotra.powerapp.net;

//
// TcpCenter事件接收者: event为data/online/offline, arg为包的jsonParam或状态.
//
public interface TcpEvent {
	void onTcpEvent(String event, String arg);
}
