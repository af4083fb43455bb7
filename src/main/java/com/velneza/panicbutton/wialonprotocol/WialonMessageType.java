/*
 * Names the tracker protocol's message kinds, each request paired with an Ans reply, plus Unknown.
 */
package com.velneza.panicbutton.wialonprotocol;

public enum WialonMessageType {
	Login,
	LoginAns,
	Data,
	DataAns,
	Ping,
	PingAns,
	ShortData,
	ShortDataAns,
	Message,
	MessageAns,
	Unknown
}
