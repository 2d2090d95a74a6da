/*
 * An empty TmSessionManager with no members of its own.
 */
package com.ibm.media.teljmf;

import com.ibm.media.telephony.TmSessionManager;

class TjTmSessionManager implements TmSessionManager
{
}
