// Stand-in for the telephony media API that the H.323 stack defines; no registry serves it.
package com.ibm.media.telephony;

public abstract class FormatDescriptor
{
}
