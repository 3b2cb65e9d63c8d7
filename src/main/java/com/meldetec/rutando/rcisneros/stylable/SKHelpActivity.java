/*
 * Help screen for this styled variant, reusing the base help activity unchanged.
 */
package com.meldetec.rutando.rcisneros.stylable;

import com.meldetec.rutando.rcisneros.BaseHelpActivity;

public class SKHelpActivity extends BaseHelpActivity {
}
