/*
 * Stand-in for the Pro edition's licence service, which can't be had here. No licence is ever
 * installed or valid, so every licence check refuses with liquibase-core's own message.
 */
package stubs.license;

import liquibase.license.LicenseInfo;
import liquibase.license.LicenseInstallResult;
import liquibase.license.LicenseService;
import liquibase.license.Location;

public class RefusingLicenseService implements LicenseService {

    @Override
    public int getPriority() {
        return PRIORITY_DEFAULT;
    }

    @Override
    public boolean licenseIsInstalled() {
        return false;
    }

    @Override
    public boolean licenseIsValid(String subject) {
        return false;
    }

    @Override
    public String getLicenseInfo() {
        return "No license installed";
    }

    @Override
    public LicenseInfo getLicenseInfoObject() {
        return null;
    }

    @Override
    public LicenseInstallResult installLicense(Location... locations) {
        return new LicenseInstallResult(1, "No license can be installed");
    }

    @Override
    public void disable() {
    }

    @Override
    public boolean licenseIsAboutToExpire() {
        return false;
    }

    @Override
    public int daysTilExpiration() {
        return -1;
    }
}
