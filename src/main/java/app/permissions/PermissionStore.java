package app.permissions;

/**
 * What PhoneActions hands to PhoneSkills for the user's grants. PhoneSkills reads each grant from
 * Android when it needs it, so nothing is kept here.
 */
public final class PermissionStore {
}
