/*
 * Security protocols the access handler can tell apart.
 */
package dk.lansabex.nsp.accesshandler.security;

public enum SecurityProtocol
{
   DGWS, OIO_IDWS, JTP_H
}
