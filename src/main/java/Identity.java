/**
 * A profile: the own one (with the sign-in triple) or a contact's.
 */
public final class Identity {

    /** The login name (item 8). */
    public String registerName = "";

    /** The password. */
    public String password = "";

    /** The third sign-in field, a phone number (item 18 / 65). */
    public String phoneNumber = "";

    /** Item 9. */
    public String nickname;

    public String label;

    public int memberNumber;

    public int count;

    public int size;

    public int level;

    public int status;

    /** Set once the server's profile (type 32) has arrived. */
    public boolean active;

    public String city = "";

    public String homepage;

    public String about;

    /** The status text (item 46). */
    public String moodText = "";

    public String province = "";

    public int gender;

    public String country = "";

    /**
     * The phone fields start empty, not null, because isComplete reads their lengths.
     */
    public String homePhone = "";

    public String officePhone = "";

    public String mobilePhone = "";

    public int birthday;

    public int language;

    public boolean authorized;

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final String getNickname() {
        return nickname;
    }

    public final void setLocation(String location) {
        // The location is kept as the city.
        city = location;
    }

    public final void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public final void setAbout(String about) {
        this.about = about;
    }

    public final void setStatusText(String text) {
        // The status text is kept in moodText, which getStatusText reads back.
        moodText = text;
    }

    public final String getStatusText() {
        return moodText;
    }

    /** Whether any of the three phone numbers is set. */
    public final boolean isComplete() {
        // A phone field set to null would throw here.
        return homePhone.length() > 0 || officePhone.length() > 0 || mobilePhone.length() > 0;
    }

    /** The nickname, or the login when there is none. */
    public final String getDisplayName() {
        // An empty nickname counts as none.
        return nickname != null && nickname.length() > 0 ? nickname : registerName;
    }
}
