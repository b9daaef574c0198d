/*
 * Holds an admin domain, a pipe-separated privilege string and a user domain as given to the
 * constructor, and parses the privileges into a set each time they are requested.
 */
package ru.fentetec.platform.securityadmin.model;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class SecurityDomainEntry {

    private final String admDomain;

    private final String admPriviliges;

    private final String userDomain;

    public SecurityDomainEntry(String admDomain, String admPriviliges, String userDomain) {
        this.admDomain = admDomain;
        this.admPriviliges = admPriviliges;
        this.userDomain = userDomain;
    }

    public Set<String> getAdmPriviliges() {
        // For "A|B||A" this returns {A, B}: empty pieces are dropped and duplicates collapse. A
        // null string gives an empty set, and a new unordered set is built on each call.
        return Arrays.stream(Strings.nullToEmpty(admPriviliges).split("\\|"))
            .filter(s -> !Strings.isNullOrEmpty(s))
            .collect(Collectors.toSet());
    }

    public String getUserDomain() {
        return userDomain;
    }

    public String getAdmDomain() {
        return admDomain;
    }
}
