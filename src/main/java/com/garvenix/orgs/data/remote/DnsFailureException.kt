/*
 * A DNS-over-HTTPS provider answered that the name does not exist or has no A records. Thrown by a
 * provider query; DnsOverHttpsResolver and CachingDnsResolver tell it apart from an unusable answer.
 */
package com.garvenix.orgs.data.remote

import java.net.UnknownHostException

class DnsFailureException : UnknownHostException("no such host")
