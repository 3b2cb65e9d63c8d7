/*
 * Callback that receives the JGUrlLink whose card was clicked.
 */
package com.meldetec.rutando.rcisneros.JGIntro;

import com.meldetec.rutando.rcisneros.Global.JGUrlLink;

public interface LinkListener {
    void onLinkClick(JGUrlLink link);
}
