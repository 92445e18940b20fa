/*
 * Fills the password confirmation field from the stored password each time a user record is read.
 */
package org.norrodor.businesslayer.kernel.impl.record.businesslogic;

import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogic;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogicContext;

public class BusinessLogicImplDL_User extends BusinessLogic {

	@Override
	public void postRead(BusinessLogicContext bl) {
		// Both fields then hold the same stored value.
		bl.getFields().setValue("PasswordConfirm", bl.getFields().getValue("Password"));
	}
	
}
