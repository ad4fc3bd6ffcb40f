// Stand-in for the Cauly ad SDK's banner settings, which no registry here serves; an ad service is
// not rebuilt, so the settings carry nothing.
package com.fsn.cauly;

public class CaulyAdInfo {
}
