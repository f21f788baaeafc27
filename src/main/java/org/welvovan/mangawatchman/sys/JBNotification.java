/*
 * Notification subtype that passes the application and id to the base; its makeNotification does
 * no work and leaves notification unset.
 */
package org.welvovan.mangawatchman.sys;

import org.welvovan.mangawatchman.full.ApplicationEx;

public class JBNotification extends BaseNotification {

    public JBNotification(ApplicationEx app, int id) {
        super(app, id);
    }

    @Override
    public void makeNotification() {
    }


}
