/*
 * Links an app user id to a phone-book contact by writing the id into one contact field, and finds
 * contacts by that stored id to show their numbers or dial one. The contact list is opened into a
 * static field shared by every instance. onShow reloads it into items and names, whose shared
 * index is each entry's itemId. The id field is chosen by probing a contact and, once found,
 * cached statically. Linking may ask before replacing another id, then commits the contact,
 * removes the same id from other contacts and records the link in Config.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class PhoneBookLinkScreen extends BaseScreen {

	private boolean noItems = false;
    /**
     * Cached field that holds the linked id across all instances. -1 means none found yet, and a
     * failed probe leaves it at -1, so the next call probes again.
     */
    private static int wvidFieldId = -1;
    private Command linkCommand;
    /**
     * The user id this screen links. Only the three-argument constructor sets it, so the
     * two-argument form has none.
     */
    private String userIdToLink;

    /**
     * The id the chosen contact held before relinking. A non-empty value makes commitLink update
     * that record in Config instead of adding a new one.
     */
    public String previousLink;
    private String selectedName;
    /**
     * Contacts shown in the list, indexed by each entry's itemId.
     */
    private final Vector items = new Vector();
    /** The list label of each entry of items, in the same order. */
    private final Vector names = new Vector();
    /**
     * Shared by every instance and reopened by each constructor and by initPhoneBookLinks.
     */
    private static PIMList phoneBookList = null;
    private ChatScreen screen;

    
    public PhoneBookLinkScreen(AppHost appHost, Callback parent) {
    	super(appHost, parent);
		// Opens the list on construction so that onShow and lookups can read it. If opening fails,
		// the static field keeps whatever it held before.
		openPhoneBook();
	}
    
	public PhoneBookLinkScreen(AppHost appHost, Callback parent, String userId) {
		super(appHost, parent);
		openPhoneBook()	;
		userIdToLink = userId;
        previousLink = "";
        Log.debug((new StringBuffer()).append("OZC_PhoneBook.init(). 'mUserIdToLink' =  ").append(userIdToLink).toString());
	}
	
	
    public final void onCommand(Command cmdAction, Item item, ChatScreen cScreen) {
        // With an empty list, either command just returns to the callback. Otherwise the selected
        // entry's itemId indexes items.
        if (cmdAction == linkCommand || cmdAction == ChatScreen.selectCmd) {
            if (noItems) {
                callback.show();
                return;
            }
            Item selected;
            if ((selected = screen.selectedItem) != null && !noItems) {
                // itemId holds the entry's position in items as text, set in onShow.
                selectedName = getDisplayName((PIMItem)items.elementAt(Integer.parseInt(screen.selectedItem.itemId)));
            } else {
                selectedName = null;
            }
            if (cmdAction == linkCommand) {
            	Log.debug((new StringBuffer()).append("Lets write the WVID : ").append(userIdToLink).append(" to selected Phone book user: ").append(selectedName).toString());
                // Only the link command writes the id; the select command stops after recording
                // the name.
                linkItem((PIMItem)items.elementAt(Integer.parseInt(screen.selectedItem.itemId)));
                return;
            }
        } else {
            // Any other command, such as back, returns to the callback.
            callback.show();
        }
    }

    public final Command[] getCommands(Item item, ChatScreen cScreen) {
        if (noItems) {
            return new Command[0];
        } else {
        	return new Command[] {
            		linkCommand        		};	
            }
    }

    private static boolean isFieldSupported(final PIMItem aItem, final int aField) {
        // Starts as supported only until the list answers; any exception counts as unsupported.
        boolean ret = true;
        try {
            ret = aItem.getPIMList().isSupportedField(aField);
            if (ret) {
            	Log.debug((new StringBuffer()).append("OZC_PhoneBook::isSupported: ").append(aField).toString());
            } else {
            	Log.debug((new StringBuffer()).append("OZC_PhoneBook::is NOT Supported: ").append(aField).toString());
            }
        } catch (Exception e) {
        	Log.error("OZC_PhoneBook::isSupported", e);
            ret = false;
        }

        return ret;
    }

    private String getWvid(final PIMItem item) {
        // Returns "" when no id field is known or the contact has no value in that field.
        String ret = "";
        int wvidFieldId = getWvidFieldId(item);
        if (wvidFieldId != -1) {
            if (item.countValues(wvidFieldId) != 0) {
                ret = item.getString(wvidFieldId, 0);
            }
        }
        return ret;
    }

    /**
     * Probes writability by writing "a" into the field, committing and reading it back. It then
     * restores the old value, or removes the probe value, and commits again. The field counts as
     * writable only if the read returns "a".
     */
    private boolean isFieldWritable(final PIMItem aItem, final int aField) {
        boolean ret = false;
        try {
            boolean supported = isFieldSupported(aItem, aField);
            // Unsupported fields are reported as unwritable without touching the contact.
            if (!supported) {
                return ret;
            }
            String oldValue = null;
            boolean empty = aItem.countValues(aField) == 0;

            if (empty) {
                aItem.addString(aField, 0, "a");
            } else {
                oldValue = aItem.getString(aField, 0);
                aItem.setString(aField, 0, 0, "a");
            }

            aItem.commit();
            String newValue = aItem.getString(aField, 0);
            if (oldValue == null) {
                aItem.removeValue(aField, 0);
            } else {
                aItem.setString(aField, 0, 0, oldValue);
            }

            aItem.commit();

            ret = (newValue != null) && newValue.equals("a");

        } catch (PIMException e) {
            ret = false;
        }

        return ret;
    }

    private int getWvidFieldId(final PIMItem aItem) {

        // Tries NICKNAME, then NOTE, then EMAIL on the given contact and caches the first writable
        // one for every later contact. For example, a list without a writable nickname but with
        // writable notes stores ids in NOTE.
        if (wvidFieldId == -1) {
            if (isFieldWritable(aItem, Contact.NICKNAME)) {
                Log.debug("OZC_PhoneBook::getWVPBKItemId: using Contact.NICKNAME");
                wvidFieldId =  Contact.NICKNAME;
            } else if (isFieldWritable(aItem, Contact.NOTE)) {
                Log.debug("OZC_PhoneBook::getWVPBKItemId: using Contact.NOTE");
                wvidFieldId =  Contact.NOTE;
            } else if (isFieldWritable(aItem, Contact.EMAIL)) {
                Log.debug("OZC_PhoneBook::getWVPBKItemId: using Contact.EMAIL");
                wvidFieldId =  Contact.EMAIL;
            } else {
                Log.debug("OZC_PhoneBook::getWVPBKItemId: No supported field found !");
            }

        }

        return wvidFieldId;
    }

    private void linkItem(final PIMItem pimItem) {

        // Shadows the static cache with its value. -1 means no field can hold the id, and nothing
        // is changed.
        final int wvidFieldId = getWvidFieldId(pimItem);
        if (wvidFieldId == -1) {
            Log.debug("updateWVIDInPhonebook. Field not supported");
            return; // field not found or not supported!
        }

        Log.debug("updateWVIDInPhonebook before if (Config.isNullOrEmptyString(aItem.getString(WV_PhoneBookItemID, 0)))");

        String oldWvid = null;
        int numWvidField = pimItem.countValues(wvidFieldId);
        if (numWvidField > 0) {
            oldWvid = pimItem.getString(wvidFieldId, 0);
        }

        // An absent or empty stored id is overwritten at once; a different existing id needs
        // confirmation first.
        if ((numWvidField == 0) || StringUtil.isEmpty(oldWvid)) {
        	Log.debug((new StringBuffer()).append("updateWVIDInPhonebook. Field NOT found Lets create it : ").append(userIdToLink).toString());
            // A new value slot is added when none exists, and the following setString writes the
            // id in either case.
            if (numWvidField == 0)
                pimItem.addString(wvidFieldId, 0, userIdToLink);
            pimItem.setString(wvidFieldId, 0, 0, userIdToLink);

            commitLink(pimItem, userIdToLink);
        } else {
        	Log.debug((new StringBuffer()).append("updateWVIDInPhonebook. Field Found Lets update it it : ").append(userIdToLink).toString());
            // Relinking to the id already stored skips the write and just reports success.
            if (userIdToLink.compareTo(oldWvid) == 0) {
                showSuccess();
                return; // already linked to same user
            }
            // Kept so the cancel path returns to the screen that was current when the prompt
            // opened; the success or error alert returns to this screen's callback.
            final Callback returnScreen = host.currentScreen;
            Callback confirmListener = new Callback() {

                // Confirming overwrites the old id and commits. Cancelling clears previousLink, so
                // no Config update is recorded.
                public final void onEntryEvent(String text, int key, int dialogId, boolean confirmed) {
                    if (confirmed) {
                        pimItem.setString(wvidFieldId, 0, 0, userIdToLink);
                        commitLink(pimItem, userIdToLink);
                        return;
                    } else {
                        previousLink = "";
                        returnScreen.show();
                        return;
                    }
                }

                public final void show() {
                }

                public final Displayable getView() {
                    return null;
                }
            };
            PromptScreen dialog = new PromptScreen(host, confirmListener);
            String aName = getDisplayName(pimItem);
            dialog.initConfirm(null, Resources.format(96, new String[] {
            		aName, oldWvid, userIdToLink}), false, Resources.getString(26), 2, true);
            // Set before showing, so that commitLink can replace the old id's record in Config
            // after confirmation.
            previousLink = oldWvid;
            dialog.show();
        }

    }

    private void commitLink(final PIMItem pimItem, final String userIdToLink) {

        try {
        	Log.debug("commitPhonebookUpdate 1");
            // Lets check other items and make sure the same WVID is not used twice
            int wvidFieldId = getWvidFieldId(pimItem);

            Enumeration contactEnum = phoneBookList.items();
            while (contactEnum.hasMoreElements()) {
                PIMItem aOther = (PIMItem) contactEnum.nextElement();

                String dispName1 = getDisplayName(aOther);
                String dispName2 = getDisplayName(pimItem);
                Log.debug((new StringBuffer()).append("commitPhonebookUpdate 2. dispName1 = ").append(dispName1).append(". dispName2 = ").append(dispName2).toString());


                // Compares display names with null handling: two nulls count as equal, one null as
                // different, and otherwise compareTo decides.
                if (dispName1 == null || dispName2 == null ? dispName1 != dispName2 : dispName1.compareTo(dispName2) != 0) {
                    String otherWvid = getWvid(aOther);
                    Log.debug((new StringBuffer()).append("commitPhonebookUpdate 3. contactListUserToLink = ").append(userIdToLink).append(". tmp = ").append(otherWvid).toString());

                    if (userIdToLink.compareTo(otherWvid) == 0) {
                        aOther.removeValue(wvidFieldId, 0);
                        aOther.commit();
                        Log.debug("Committed change, removing link");
                    }
                } else {
                	
                    pimItem.commit();
                    Log.debug("Committed change, otherItem != pimItem");

                }
            }


            // previousLink decides whether Config renames an existing linked user or adds a new
            // one.
            if (!StringUtil.isEmpty(previousLink)) {
                Config.updateLinkedUser(previousLink, this.userIdToLink);
            } else {
                Config.addLinkedUser(this.userIdToLink);
            }
            Log.debug("commitPhonebookUpdate 4");

            showSuccess();
        } catch (PIMException e) {
            Log.error("OZC_PhoneBook - Error in PIMItem.commit()!!!", e);
            PromptScreen.showAlert(Resources.getString(99), AlertType.CONFIRMATION, callback);
            return;
        }


    }

    private void showSuccess() {
        PromptScreen.showAlert(Resources.format(98, new String[] { userIdToLink }), AlertType.CONFIRMATION, callback);
    }

    public final void onShow() {
        // Rebuilds the list form and reloads contacts on each show, so contact changes made in the
        // meantime appear.
        current = PromptScreen.buildListForm(Resources.getString(56), null, ChatScreen.backCmd, this);
        screen = (ChatScreen)current;
        screen.setEmpty(false);
        if (linkCommand == null) {
            // Created once, so onCommand's identity check still matches after later shows.
            linkCommand = screen.addCommand(Resources.getString(91));
        }
        boolean existsEntries = false;
        loadPhoneBook();
        FormField formField;
        // Each entry's itemId is its index as text, which onCommand uses to find the contact in
        // items.
        for (int i = 0; items.size() > i; i++) {
            existsEntries = true;
            (formField = FormField.createEntry(screen, (String) names.elementAt(i))).itemId = Integer.toString(i);
            screen.append(formField);
        }

        // An empty phone book shows placeholder text and turns the commands off through noItems.
        if (!existsEntries) {
            screen.append(FormField.createText(screen, Resources.getString(35), false, true));
            screen.setEmpty(true);
            noItems = true;
        }
    }

    private static boolean openPhoneBook() {

        // Returns false without touching phoneBookList when PIM is unavailable, no contact list
        // exists or opening fails. Otherwise it opens the first named contact list for reading and
        // writing.
        PIM pim = PIM.getInstance();
        if (pim == null) {
            return false;
        }

        String[] listTypes = null;
        try {
            listTypes = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);

            if (listTypes == null) {
                return false;
            }
        } catch (Exception e) {
        	Log.error("OZC_PhoneBook openPIMList", e);
            return false;
        }
        
        Log.debug((new StringBuffer()).append("PIM.getInstance().listPIMLists(listType) ").append(listTypes[0]).toString());
        try {
            phoneBookList = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, listTypes[0]);
        } catch (Exception e) {
            Log.error("OZC_PhoneBook openPIMList", e);
            return false;
        }
        return true;
    }

    private void loadPhoneBook() {
        try {
            readItems(phoneBookList);
        } catch (PIMException pe) {
            Log.error("OZC_PhoneBook::openPimList", pe);
        }
    }
    private void readItems(final PIMList list) throws PIMException {

        // Clears both vectors first, so items and names stay index-aligned after a fresh read.
        items.removeAllElements();
        names.removeAllElements();

        Enumeration it = list.items();
        while (it.hasMoreElements()) {
            PIMItem item = (PIMItem)it.nextElement();
            String aDisplayName = getDisplayName(item);
            // Contacts without a usable display name are listed under a fixed resource string but
            // are still kept in items.
            if (aDisplayName == null) {
                aDisplayName = Resources.getString(92);
            }
            items.addElement(item);
            names.addElement(aDisplayName);
        }
    }

    private String getDisplayName(final PIMItem item) {

        // Calls fillDisplayName first, so a contact with a blank formatted name but a given or
        // family name may get that name written into the item; it is not committed here.
        int displayNameFieldId = getDisplayNameFieldId();
        fillDisplayName(item);
        String retval = null;
        String val;

        // Returns null when the formatted name is absent or only whitespace.
        if (item.countValues(displayNameFieldId) != 0) {
            if (((val = item.getString(displayNameFieldId, 0)) != null) && (val.trim().length() != 0)) {
                retval = val;
            } 
        }

        return retval;
    }

    private void fillDisplayName(final PIMItem item) {

        int displayNameFieldId = getDisplayNameFieldId();

        boolean displayNameExists = false;

        // Acts only when a formatted-name value exists but is blank. A contact with no
        // formatted-name value is left as it is.
        if (item.countValues(displayNameFieldId) != 0) {
            final String name = item.getString(displayNameFieldId, 0);
            if((name != null) && (name.trim().length() > 0)) {
                displayNameExists = true;
            }

            if (!displayNameExists &&
                item.countValues(Contact.NAME) != 0) {

                // Joins the given and family names with one space. For example, "Ann" and "Lee"
                // give "Ann Lee", and a missing family name gives "Ann".
                String[] nameArray = item.getStringArray(Contact.NAME, 0);
                if (nameArray != null) {
                    StringBuffer nameBuf = new StringBuffer();
                    if (nameArray[Contact.NAME_GIVEN] != null) {
                        nameBuf.append(nameArray[Contact.NAME_GIVEN]);
                    }
                    if (nameArray[Contact.NAME_FAMILY] != null) {
                        if (nameBuf.length() > 0) {
                            nameBuf.append(" ");
                        }
                        nameBuf.append(nameArray[Contact.NAME_FAMILY]);
                    }
                    String fullName = nameBuf.toString().trim();
                    if (fullName.length() > 0) {
                        if (item.countValues(displayNameFieldId) == 0) {
                            item.addString(displayNameFieldId, 0, fullName);
                        } else {
                            item.setString(displayNameFieldId, 0, 0, fullName);
                        }
                    }
                }
            }
        }
    }

    private static int getDisplayNameFieldId() {
        return Contact.FORMATTED_NAME;
    }

    public final String[][] getDetails(final String userId) {

        // Row 0 holds a label and the contact's display name. Each further row holds one phone
        // number's label and value.
        int[] supportedAttr = phoneBookList.getSupportedAttributes(Contact.TEL);

        final PIMItem item = findItemByUserId(userId);
        if (item != null) {
            int numValues = item.countValues(Contact.TEL);
            String retval[][] = new String[numValues + 1][2];

            retval[0][0] = "Phonebook entry:";
            retval[0][1] = getDisplayName(item);


            for (int i = 0; i < (retval.length - 1); i++) {
                // Starts with the generic label and replaces it with the list's label for the
                // first supported attribute set on that number.
                retval[i + 1][0] = Resources.getString(21);

                int attr = item.getAttributes(Contact.TEL, i);
                for (int j = 0; j < supportedAttr.length; j++) {
                    if ((attr & supportedAttr[j]) > 0) {
                        retval[i + 1][0] = phoneBookList.getAttributeLabel(supportedAttr[j]);
                        break;
                    }
                }
                retval[i + 1][1] = item.getString(Contact.TEL, i);
            }

            return retval;
        } else {
            // An id with no linked contact gives an empty array.
            return new String[0][];
        }
    }

    private PIMItem findItemByUserId(final String userId) {
        // Scans all contacts and returns the first whose stored id Config treats as the same user.
        // Any exception yields null.
        try {

            Enumeration e = phoneBookList.items();

            int round = 0;
            while (e.hasMoreElements()) {
                final PIMItem tempItem = (PIMItem)e.nextElement();
                String wvid = getWvid(tempItem);
                Log.debug((new StringBuffer()).append("Inside findCurrUserItem() for loop. Round number ").append(round++).toString());

                Log.debug((new StringBuffer()).append("mUserIdToLink = ").append(userId).append(". wvid = ").append(wvid).toString());


                if (Config.isSameUser(userId, wvid)) 
                    return tempItem;
            }
        } catch(Exception e) {
        	e.printStackTrace();
        }

        return null;
    }

    public final void callNumber(final String number) {
        // Shows an alert naming the user and number only while a session is active, then asks the
        // platform to dial. An empty number does nothing.
        if (!StringUtil.isEmpty(number)) {
            try {
            	Log.debug((new StringBuffer()).append("Trying calling user: ").append(userIdToLink).append(" ").append(number).toString());
                String message = Resources.format(94, new String[] {
                	userIdToLink, number
                });

                if (ClientSession.isActive())
                    PromptScreen.showAlert(message, AlertType.CONFIRMATION, callback);
                AppHost.instance.platformRequest((new StringBuffer()).append("tel:").append(number).toString());
            } catch (ConnectionNotFoundException ce) {
            	Log.error("OZC_PhoneBook platformRequest(tel: ", ce);
            }
        }
    }

    public final boolean callUser() {
        String number = null;


        // With no linked contact, asks whether to link one, using dialog 1 with text chosen by
        // Config's linked status. A single number is dialed directly. Several numbers return
        // false, and every other path returns true.
        final PIMItem item = findItemByUserId(userIdToLink);
        if (item != null) {
            Log.debug("Call user: if (item.getPIMList().isSupportedField(Contact.TEL))");
            boolean supported = isFieldSupported(item, Contact.TEL);
            Log.debug((new StringBuffer()).append("isSupp: ").append(supported).toString());

            int numVals = item.countValues(Contact.TEL);
            // Both an unsupported TEL field and a contact without numbers show an alert and then
            // fall through to return true.
            if (!supported || numVals == 0) {
                Log.debug((new StringBuffer()).append("No number for ").append(userIdToLink).toString());
                String message = Resources.format(93, new String[] {
                	userIdToLink
                });
                PromptScreen.showAlert(message, AlertType.CONFIRMATION, callback);
            } else if (numVals == 1) {
                Log.debug("Before  String number = item.getString(Contact.TEL, 0);");
                number = item.getString(Contact.TEL, 0);

                Log.debug((new StringBuffer()).append(number).append("  Call user: if (item.getPIMList().isSupportedField(Contact.TEL))").toString());

                callNumber(number);
                return true;
            } else {
                return false;
            }
        } else {

            Log.debug((new StringBuffer()).append("OZC_PhoneBook.callUser(). 'mUserIdToLink' =  ").append(userIdToLink).toString());


            PromptScreen prompt = new PromptScreen(host, this);
	            if(!Config.isLinkedUser(userIdToLink)) {
	                prompt.initConfirm(null, Resources.format(95, new String[] { userIdToLink }), false, Resources.getString(26), 1, false);
	            } else {
	                prompt.initConfirm(null, Resources.format(109, new String[] {userIdToLink}), false, Resources.getString(26), 1, false);
	            }
            prompt.show();
            return true;
        }
        
        return true;
    }

    public final void onEntryEvent(final String text, final int key, final int dialogId, final boolean confirmed) {

        // A confirmed dialog 1 or any dialog 2 result opens a fresh link screen for the same id.
        // Dialog 2 also passes previousLink along, so the new link replaces the old one in Config.
        // Everything else returns to the callback.
        if ((confirmed && dialogId == 1) || dialogId == 2) {            
        	Log.debug((new StringBuffer()).append("OZC_PhoneBook.CommitData(). Calling OZC_PhoneBook constructor. 'mUserIdToLink' =  ").append(userIdToLink).toString());


            PhoneBookLinkScreen phoneBook = new PhoneBookLinkScreen(host, callback, userIdToLink);

            if (dialogId == 2)
                phoneBook.previousLink = previousLink;

            phoneBook.show();
            
        }
        else {
            callback.show();
        }
    }

    /**
     * Reopens the list and records every contact's non-empty stored id in Config as a linked user.
     * Errors are only printed.
     */
    public final void initPhoneBookLinks() {
        openPhoneBook();
        Enumeration e = null;
        try {
            e = phoneBookList.items();
            int round = 0;
            while (e.hasMoreElements()) {
                final PIMItem tempItem = (PIMItem)e.nextElement();
                String wvid       = getWvid(tempItem);
                Log.debug((new StringBuffer()).append("Inside OZC_PhoneBook:initPhoneBookLinks() for loop. Round number ").append(round++).toString());

                Log.debug((new StringBuffer()).append("--  Found  wvid = ").append(wvid).toString());
                if (!StringUtil.isEmpty(wvid))
                    Config.addLinkedUser(wvid);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
	public final boolean canExit() {
	        return false;
	    }





}
