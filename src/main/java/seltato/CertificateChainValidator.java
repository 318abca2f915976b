package seltato;

import java.io.IOException;
import java.io.InvalidClassException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

/**
 *
 * The CertificateChainValidator tries to build a certificate chain to
 * a trusted root certificate for any given Certificate.
 *
 */
public class CertificateChainValidator {

/*************************************************************************************************/
	/* Constructors */

	
	/**
	 * Create a certificate chain validator that validates against the certificates "caCertsAndInfo".
	 * 
	 * @param caCertsAndInfo		The CaCertsAndInfo to do the validations against.
	 */
	public CertificateChainValidator(CaCertsAndInfo caCertsAndInfo) {
		// Rejected here so that every later use of caCertsAndInfo can skip a null check.
		if (null == caCertsAndInfo) {
			throw new NullPointerException("Cannot create a certificate chain validator without caCertsAndInfo");
		}
		this.caCertsAndInfo = caCertsAndInfo;
	}
	
/*************************************************************************************************/
	/* Methods */

	/**
	 * Add new CA certificates to the known CA certificates.
	 * 
	 * @param caCerts	The new certificates.
	 */
	public void addCaCertificates(CertificateHolder[] caCerts) {
		// This changes the CaCertsAndInfo instance that getCaCertsAndInfo returns, so every holder
		// of that instance sees the added certificates.
		caCertsAndInfo.add(caCerts);
	}
	
	/**
	 * Get the CaCertsAndInfo that was used to create this validator.
	 * 
	 * @return			The CaCertsAndInfo.
	 */
	public CaCertsAndInfo getCaCertsAndInfo() {
		return caCertsAndInfo;
	}

	/**
	 * Gets potential issuer certificates for a given certificate.
	 * 
	 * @param certName				The name of the certificate's issuer.
	 * @param authKeyId				The authority key identifier of the certificate, may be null.
	 * @return						The CA certificates found, possibly an empty array.
	 * @throws IOException			If the lookup of the CA certificates fails.
	 */
	public CertificateHolder[] findIssuerCertificates(DistinguishedName certName, AuthorityKeyIdentifier authKeyId) throws IOException {
		
		byte[] keyId = null;
		DistinguishedName issuer = null;
		BigInteger serial = null;

		if (null != authKeyId) {
			keyId = authKeyId.getKeyId();
			issuer = authKeyId.getIssuer();
			serial = authKeyId.getSerial();
		}
		
		CertificateHolder[] issuerCertsByIssuerSerial = null;
		if (null != issuer) {
			CertSelector certSelector = new CertSelector(issuer, serial.toByteArray());
			issuerCertsByIssuerSerial = caCertsAndInfo.find(certSelector);
		}
		
		CertificateHolder[] issuerCertsByKeyId = null;
		if (null != keyId) {
			// The key identifier is paired with the issuer name of the certificate, not with the
			// issuer named inside the authority key identifier.
			CertSelector certSelector = new CertSelector(certName, keyId);
			issuerCertsByKeyId = caCertsAndInfo.find(certSelector);
		}
		
		CertificateHolder[] issuerCertsByName = null;
		{
			// A null key identifier makes this a lookup by issuer name alone, so it also finds
			// candidates whose key identifiers differ from the ones given.
			CertSelector certSelector = new CertSelector(certName, null);
			issuerCertsByName = caCertsAndInfo.find(certSelector);
		}
		
		// Collect the candidates found by issuer/serial, by name and key id, and by name alone, without duplicates.
		HashSet list = new HashSet();
		if (null != issuerCertsByIssuerSerial) {
			list.addAll(Arrays.asList(issuerCertsByIssuerSerial));
		}
		if (null != issuerCertsByKeyId) {
			list.addAll(Arrays.asList(issuerCertsByKeyId));
		}
		if (null != issuerCertsByName) {
			list.addAll(Arrays.asList(issuerCertsByName));
		}

		// The result comes from a HashSet, so its order is not the order of the three lookups.
		// Duplicates are removed through the equals and hashCode of CertificateHolder. The result
		// is never null, at worst an empty array.
		return (CertificateHolder[]) list.toArray(new CertificateHolder[list.size()]);
	}
	
	/**
	 * Validate the certificate chain of the given Certificate.
     * Note that the output Vectors are NOT cleared here.
     * This means that if they are used for multiple chain validations, they accumulate all the entries.
	 * 
	 * @param cert                  the end certificate
	 * @param testDate              the date for which the validity of the end certificate is checked, may be null
	 * @param vfyErrs               output parameter for the validation error messages
	 * @param certStrs              output parameter for the certificates which caused the error
	 * @param ignoreRevocation      <code>true</code> if the end certificate should not be checked for its revocation
	 * @param ignoreRestrictions    <code>true</code> if the end certificate should not be checked for policy restrictions
	 * @param requireQualifiedChain <code>true</code> if the end certificate should be qualified
	 * @param requireSecureDevice   <code>true</code> if the end certificate should be on a secure device
	 * @return                      1 if the certificate chain could be completed, a negative value otherwise
	 */
    public int validateCertificateChain(Certificate cert, Date testDate, Vector<String> vfyErrs, Vector<String> certStrs,
            boolean ignoreRevocation, boolean ignoreRestrictions, boolean requireQualifiedChain, boolean requireSecureDevice) {
    	// Same as the full overload with no certList and no step list.
    	return validateCertificateChain(cert, testDate, vfyErrs, certStrs, null, null,
    	                                ignoreRevocation, ignoreRestrictions, requireQualifiedChain, requireSecureDevice);
    }
    
	/**
	 * Validate the certificate chain of the given Certificate.
     * Note that the output Vectors are NOT cleared here.
     * This means that if they are used for multiple chain validations, they accumulate all the entries.
	 * 
	 * @param cert                  the end certificate
	 * @param testDate              the date for which the validity of the end certificate is checked, may be null
	 * @param vfyErrs               output parameter for the validation error messages
	 * @param certStrs              output parameter for the certificates which caused the error
	 * @param certList              (output parameter) if given, the certificates used to validate <code>cert</code>
     *                              are added to this list
	 * @param vfyAsicSteps          (output parameter) if given, the validation steps are added to this list
	 * @param ignoreRevocation      <code>true</code> if the end certificate should not be checked for its revocation
	 * @param ignoreRestrictions    <code>true</code> if the end certificate should not be checked for policy restrictions
	 * @param requireQualifiedChain <code>true</code> if the end certificate should be qualified
	 * @param requireSecureDevice   <code>true</code> if the end certificate should be on a secure device
	 * @return                      1 if the certificate chain could be completed, a negative value otherwise
	 */
    public int validateCertificateChain(Certificate cert, Date testDate, Vector<String> vfyErrs, Vector<String> certStrs, Vector<Certificate> certList,
                                        Vector<ValidationStep> vfyAsicSteps,
                                        boolean ignoreRevocation, boolean ignoreRestrictions, boolean requireQualifiedChain, boolean requireSecureDevice) {
        // A null qualifiedExpected means the qualified check depends on requireQualifiedChain
        // alone.
        return validateCertificateChain(cert, testDate, vfyErrs, certStrs, certList, vfyAsicSteps,
                                        ignoreRevocation, ignoreRestrictions, requireQualifiedChain, null, requireSecureDevice);
    }

    /**
     * Validate the certificate chain of the given Certificate.
     * Note that the output Vectors are NOT cleared here.
     * This means that if they are used for multiple chain validations, they accumulate all the entries.
     * 
     * @param cert                  the end certificate
     * @param testDate              the date for which the validity of the end certificate is checked, may be null
     * @param vfyErrs               output parameter for the validation error messages
     * @param certStrs              output parameter for the certificates which caused the error
     * @param certList              (output parameter) if given, the certificates used to validate <code>cert</code>
     *                              are added to this list
     * @param vfyAsicSteps          (output parameter) if given, the validation steps are added to this list
     * @param ignoreRevocation      <code>true</code> if the end certificate should not be checked for its revocation
     * @param ignoreRestrictions    <code>true</code> if the end certificate should not be checked for policy restrictions
     * @param requireQualifiedChain <code>true</code> if the end certificate should be qualified
     * @param qualifiedExpected     if <code>TRUE</code>, the check for a qualified end certificate is skipped
     * @param requireSecureDevice   <code>true</code> if the end certificate should be on a secure device
     * @return                      1 if the certificate chain could be completed, a negative value otherwise
     */
    public int validateCertificateChain(Certificate cert, Date testDate, Vector<String> vfyErrs, Vector<String> certStrs, Vector<Certificate> certList,
                                        Vector<ValidationStep> vfyAsicSteps,
                                        boolean ignoreRevocation, boolean ignoreRestrictions, boolean requireQualifiedChain, Boolean qualifiedExpected, boolean requireSecureDevice) {

    	// Human-readable name of the certificate of interest
    	String certText = describeCertificate(cert, vfyAsicSteps);

    	// Check the certificate whether it's in the validity period at the test date
    	Date issue, valid;
    	// With a null testDate the end certificate's validity period is not checked at all.
    	// Issuers are still checked against the generation date of each child in checkIssuer.
    	if (testDate != null) {
	        try {
	            // Retrieve the certificate data
	            issue = cert.getNotBefore();
	            // For a revoked certificate this is the revocation date whenever it lies before
	            // not-after. A testDate after the revocation therefore fails here even when
	            // ignoreRevocation is true.
	            valid = getEffectiveEndDate(cert);
	        }
	        catch (ParseException pe) {
	            vfyErrs.add(pe.getMessage());
	            certStrs.add(cert.toString());
	            if (certList != null) {
	                certList.add(cert);
	            }

	            return -3;
	        }

	        if (null != vfyAsicSteps) {
	            vfyAsicSteps.add(new ValidationStep(1, issue));
	            vfyAsicSteps.add(new ValidationStep(2, valid));
	            vfyAsicSteps.add(new ValidationStep(3, testDate));
	        }
	
	        // Both bounds are inclusive: a testDate equal to the not-before date or to the
	        // effective end date passes. The end date is the earlier of not-after and the
	        // revocation date.
	        if (testDate.after(valid) || testDate.before(issue)) {
	            vfyErrs.add(ErrorMessages.format(90000100, new String[] {certText, "" + issue, "" + valid, "" + testDate}));
	            certStrs.add(cert.toString());
	            if (certList != null) {
	            	certList.add(cert);
	            }
	            if (null != vfyAsicSteps) {
	                vfyAsicSteps.add(new ValidationStep(6000));
	            }
	
	            return -3;
	        }

	        if (null != vfyAsicSteps) {
	            vfyAsicSteps.add(new ValidationStep(5));
	        }
    	}

    	// Walk from the given cert up to the root certificate,
    	// checking for each certificate that it has been issued by the next one
    	Certificate certOfInterest = cert;
        boolean certOfInterestIsEndCert = true;
    	Vector<ValidationStep> certOfIssuerSteps = null;

        Certificate rootCert = null;
    	Long trustCenterId = null;

        try {
            /************** Certificate chain building *******************/

            // Loop invariant:
            //
            // The certificate "certOfInterest" has been found but its signature has to be checked.
            for (int currentCertChainLength = 0; ; currentCertChainLength++) {

                // The end certificate has already been described with its steps above
                certText = describeCertificate(certOfInterest, certOfInterestIsEndCert ? null : vfyAsicSteps);
                
                // The validity-period steps of the issuer accepted in the previous pass are
                // appended here, after that issuer's description steps. This keeps each
                // certificate's date steps right after its name in vfyAsicSteps.
                if (null != certOfIssuerSteps) {
                    // appendAll takes the source first and the target second, as in every call in
                    // this class.
                    ByteArrayUtil.appendAll(certOfIssuerSteps, vfyAsicSteps);
                }

                // Check if it is revoked
                if (!ignoreRevocation && certOfInterestIsEndCert && certOfInterest instanceof CertificateHolder) {
                    CertificateHolder ch = (CertificateHolder) certOfInterest;
                    if (!checkNotRevoked(ch, certText,
                                         certStrs, certList,
                                         vfyErrs,
                                         vfyAsicSteps)) {
                        return -3;
                    }
                }

				// Check restrictions
                if (!ignoreRestrictions && certOfInterestIsEndCert && certOfInterest instanceof CertificateHolder) {
                    if (!checkNoRestrictions((CertificateHolder) certOfInterest, certText,
                                             certStrs, certList,
                                             vfyErrs,
                                             vfyAsicSteps)) {
                    	return -3;
                    }
                }

                // Boolean.TRUE in qualifiedExpected skips the qualified check. Null or FALSE
                // leaves it to requireQualifiedChain.
                if (requireQualifiedChain && (null == qualifiedExpected || !qualifiedExpected.booleanValue()) && certOfInterestIsEndCert && certOfInterest instanceof CertificateHolder) {
                    if (!checkQualified((CertificateHolder) certOfInterest, certText,
                                   certStrs, certList,
                                   vfyErrs,
                                   vfyAsicSteps)) {
                        return -3;
                    }
                }

                if (requireSecureDevice && certOfInterestIsEndCert && certOfInterest instanceof CertificateHolder) {
                    if (!checkSecureSignatureDevice((CertificateHolder) certOfInterest, certText,
                                   certStrs, certList,
                                   vfyErrs,
                                   vfyAsicSteps)) {
                        return -3;
                    }
                }

                // Check if it is a trust anchor. If it is, remember it, but continue to build the chain.
                if (certOfInterest instanceof CertificateHolder) {
                    CertificateHolder ch = (CertificateHolder) certOfInterest;
                    if (ch.isTrustAnchor()) {
                        Logger.logCritical("Certificate \"" + ch.subjectName().stringValue() + "\", SN=0x" + certOfInterest.getSerialNumber().toString(16) + " is a trust anchor. Certificate chain completed." + " Will continue to look for the root certificate.");
                        rootCert = certOfInterest;
                    }

                    // Check if it corresponds to a trustcenter with configured certificates
                    if (null == trustCenterId) {
                        trustCenterId = ch.getTrustCenterId();
                        if (null != trustCenterId) {
                            Logger.logCritical("Certificate \"" + ch.subjectName().stringValue() + "\", SN=0x" + certOfInterest.getSerialNumber().toString(16) + " belongs to the trusted CA " + caCertsAndInfo.getTrustCenterName(trustCenterId.longValue()) + " in SecPKI.");
                        }
                    }
                }

                /********** Find a candidate for the parent certificate ***************/

                // Retrieve the certificate's issuer name
                DistinguishedName name = certOfInterest.getIssuerName();

                if (null != vfyAsicSteps) {
                    vfyAsicSteps.add(new ValidationStep(7, name.stringValue()));
                }

                // Retrieve the certificate's authority key identifier, if there is one corresponding extension
                Extension[] ex = null;
                // Only a CertificateHolder is searched for an authority key identifier. Any other
                // Certificate type is matched by issuer name alone.
                if (certOfInterest instanceof CertificateHolder) {
                    ex = certOfInterest.getExtensions(new AlgorithmId(AlgorithmId.AUTHORITY_KEY_IDENTIFIER));
                }

                AuthorityKeyIdentifier authKeyID = null;
                if (null == ex) {
                    authKeyID = null;
                }
                else if (ex.length != 1) {
                    vfyErrs.add(ErrorMessages.format(90000101, "auth"));
                    certStrs.add(certOfInterest.toString());
                    if (certList != null) {
                        certList.add(certOfInterest);
                    }

                    if (null != vfyAsicSteps) {
                        vfyAsicSteps.add(new ValidationStep(6001));
                    }
                    return -3;
                }
                else {
                    authKeyID = (AuthorityKeyIdentifier) ex[0];
                }

                // If a authority key identifier is contained, the parent's certificate shall match this one
                CertificateHolder[] issuerCertList = findIssuerCertificates(name, authKeyID);

                // If no parent certificate could be identified by the authority key id => try to use the subject key identifier
                byte[] cmpKeyId = null;
                // When the lookup by authority key identifier and name finds nothing, the search
                // is repeated with the certificate's own subject key identifier. Without that
                // extension, cmpKeyId stays null and the search is by name only.
                if (issuerCertList.length < 1) {
                    // Retrieve the certificate's subject key identifier, if there is one corresponding extension
                    ex = null;
                    if (certOfInterest instanceof CertificateHolder) {
                        ex = certOfInterest.getExtensions(new AlgorithmId(AlgorithmId.SUBJECT_KEY_IDENTIFIER));
                    }

                    KeyIdentifier subKeyId = null;
                    if (null != ex) {
                        if (ex.length != 1) {
                            vfyErrs.add(ErrorMessages.format(90000101, "subject"));
                            certStrs.add(certOfInterest.toString());
                            if (certList != null) {
                                certList.add(certOfInterest);
                            }

                            if (null != vfyAsicSteps) {
                                vfyAsicSteps.add(new ValidationStep(6002));
                            }
                            return -3;
                        }
                        else {
                            subKeyId = (KeyIdentifier) ex[0];
                            cmpKeyId = subKeyId.getKeyId();
                        }
                    }

                    issuerCertList = caCertsAndInfo.find(new CertSelector(name, cmpKeyId));
                    if (null == issuerCertList) {

                        // This branch is taken only when find returns null. An empty array falls
                        // through to the candidate loop, finds no issuer, and ends in the no-match
                        // handling further down. Either way, a trust anchor met earlier turns the
                        // missing issuer into a success.
                        if (rootCert != null) {
                            Logger.logError("No root certificate found, but the certificate chain had completed at a trust anchor before already.");
                            // In this path the root is added only if certList is given and does
                            // not hold it yet. Its string is added only together with it.
                            if (null != certList && !certList.contains(rootCert)) {
                                if (null != certStrs) {
                                    certStrs.add(rootCert.toString());
                                }
                                certList.add(rootCert);
                            }
                            if (null != vfyAsicSteps) {
                                vfyAsicSteps.add(new ValidationStep(24));
                            }
                            return 1;
                        }

                        int result;
                        String details;
                        // -2 means the chain touches a configured trust center that is not
                        // trusted; -1 means no issuer and no trust center; -3 covers every other
                        // failure. 1 is the only success value.
                        if (null != trustCenterId) {
                            String trustCenterName = caCertsAndInfo.getTrustCenterName(trustCenterId.longValue());
                            if (null != vfyErrs) {
                                vfyErrs.add(ErrorMessages.format(61000017, new String[] {certText, name.stringValue(), trustCenterName}));
                            }
                            Logger.logErrorWithVersion("The certificate chain validation failed since the current organisation is not configured to trust the trustcenter " + trustCenterName + ".");
                            details = trustCenterName;
                            result = -2;
                            if (null != vfyAsicSteps) {
                                vfyAsicSteps.add(new ValidationStep(5012, details));
                            }
                        }
                        else {
                            if (null != vfyErrs) {
                                vfyErrs.add(ErrorMessages.format(61000001, new String[] {certText, name.stringValue()}));
                            }
                            result = -1;
                            if (null != vfyAsicSteps) {
                                vfyAsicSteps.add(new ValidationStep(6003));
                            }
                        }
                        if (null != certStrs) {
                            certStrs.add(certOfInterest.toString());
                        }
                        if (certList != null) {
                            certList.add(certOfInterest);
                        }

                        return result;
                    }
                }

                // If you reach here, at least one certificate was found that matches the parent name, authority key identifier and/or subject key identifier.
                // Now look, whether one of these issuer certificates was really used to sign this certificate.
                // Sometimes, several certificates with the same name are received, but only the right one is correct.

                // The results of candidates that do not match are collected, and only reported if no candidate matches.
                CertificateHolder issuerCert = null;
                // Stays 0 unless a candidate matches; a match overwrites it with the issuer's
                // level from checkIssuer.
                int basicContraintsLevelOfIssuerCert = 0;

                // The following Vectors are storage for intermediate values
                Vector<String> tmpCertStrsList = new Vector<>();
                Vector<Certificate> tmpCertList = new Vector<>();
                Vector<String> tmpVfyErrsList = new Vector<>();

                // The first candidate that passes checkIssuer wins and the rest are not tried. The
                // outputs of failed candidates are only buffered, and reach the caller's vectors
                // only if no candidate matches. Their validation steps are discarded in every
                // case.
                for (int k = 0; k < issuerCertList.length; k++) {

                    // Initialize the intermediate variables for this loop
                    Vector<String> currentCertOfIssuerStrs = new Vector<>();
                    Vector<Certificate> currentCertOfIssuerList = new Vector<>();
                    Vector<String> currentCertOfIssuerErrs = new Vector<>();
                    Vector<ValidationStep> currentAsicSteps = new Vector<>();
                    Vector<ValidationStep> currentCertOfIssuerSteps = new Vector<>();

					// Storage for the basic constraints
					int[] basicConstraints = new int[1];

                    CertificateHolder ch = issuerCertList[k];
                    Logger.logCritical("Checking potential issuer certificate " + ch.getName() + " with SN " + ch.getSerialNumber());

                    // Verify CA certificate
                    if (!checkIssuer(certOfInterest, ch, certText,
                                     basicConstraints,
                                     currentCertOfIssuerStrs, currentCertOfIssuerList, currentCertOfIssuerErrs,
                                     currentAsicSteps, currentCertOfIssuerSteps)) {

                        // Matching name does not match
                        Logger.logCritical("Issuer cert \"" + ch.subjectName().stringValue() + "\", SN=0x" + ch.getSerialNumber().toString(16) + " with matching name does not match. Trying next.");

                        // It is better to collect all errors, therefore, collect the errors now
                        ByteArrayUtil.appendAll(currentCertOfIssuerStrs, tmpCertStrsList);
                        ByteArrayUtil.appendAll(currentCertOfIssuerList, tmpCertList);
                        ByteArrayUtil.appendAll(currentCertOfIssuerErrs, tmpVfyErrsList);

                        // Continue with the next candidate.
                    }
                    else {
                        // Candidate ca certificate matches
                    	issuerCert = issuerCertList[k];
                        basicContraintsLevelOfIssuerCert = basicConstraints[0];

                        ByteArrayUtil.appendAll(currentCertOfIssuerStrs, certStrs);
                        ByteArrayUtil.appendAll(currentCertOfIssuerList, certList);
                        ByteArrayUtil.appendAll(currentCertOfIssuerErrs, vfyErrs);
                        ByteArrayUtil.appendAll(currentAsicSteps, vfyAsicSteps);

                        // The date steps of the issuer are added with the next certificate of interest
                        certOfIssuerSteps = currentCertOfIssuerSteps;

                        break; // Break the loop since matching ca cert is found
                    }
                }

                if (issuerCert == null) {
                    // No ca cert found that matches

                    if (rootCert != null) {
                        Logger.logError("No matching root certificate found, but the certificate chain had completed at a trust anchor before already.");
                        if (null != certStrs) {
                            certStrs.add(rootCert.toString());
                        }
                        if (null != certList) {
                            certList.add(rootCert);
                        }
                        if (null != vfyAsicSteps) {
                            vfyAsicSteps.add(new ValidationStep(24));
                        }
                        return 1;
                    }

                    ByteArrayUtil.appendAll(tmpCertStrsList, certStrs);
                    ByteArrayUtil.appendAll(tmpCertList, certList);
                    ByteArrayUtil.appendAll(tmpVfyErrsList, vfyErrs);

                    // The certificate chain loop cannot be completed
                    if (null != vfyAsicSteps) {
                        vfyAsicSteps.add(new ValidationStep(6003));
                    }
                    return -3;
                }

                Logger.logCritical("Issuer cert \"" + issuerCert.subjectName().stringValue() + "\", SN=0x" + issuerCert.getSerialNumber().toString(16) + " matches.");

                // A self-issued certificate ends the chain
                if (certOfInterest.equals(issuerCert)) {
                    Logger.logCritical("Issuer cert \"" + issuerCert.subjectName().stringValue() + "\", SN=0x" + issuerCert.getSerialNumber().toString(16) + " is a root certificate. Certificate chain completed.");

                    // Assure that a root certificate is added to the list even if a CA-like certificate was added before.
                    // This will ensure that the root certificate comes last.
                    if (null != certList) {
                        // A root that was already added, for example by checkIssuer as a child, is
                        // moved to the end, so the root is always the last entry of certList. Its
                        // string is added to certStrs only when it was not present before, so
                        // certStrs gets no duplicate.
                        int checkRoot = certList.indexOf(issuerCert);
                        if (checkRoot >= 0) {
                            certList.remove(checkRoot);
                        }
                        else if (null != certStrs) {
                            certStrs.add(issuerCert.toString());
                        }
                        certList.add(issuerCert);
                    }
                   
                    // Add the description steps of the root certificate
                    describeCertificate(issuerCert, vfyAsicSteps);
                    // The root's own date steps are empty when it issued itself, since checkIssuer
                    // records them only for a distinct issuer.
                    ByteArrayUtil.appendAll(certOfIssuerSteps, vfyAsicSteps);

                    // A self-issued issuer completes the chain successfully only if it is a trust
                    // anchor itself, or if a trust anchor was met lower down the chain. A
                    // self-issued root without either leads to the -2 or -1 result below.
                    if (issuerCert.isTrustAnchor() || rootCert != null) {
                        if (null != vfyAsicSteps) {
                            vfyAsicSteps.add(new ValidationStep(24));
                        }
                        return 1;
                    }
                    else {
                        Logger.logErrorWithVersion("The certificate chain has been completed up to the root certificate \"" + issuerCert.subjectName().stringValue() + "\", SN=0x" + issuerCert.getSerialNumber().toString(16) + " but it belongs to the trustcenter " + ((trustCenterId == null) ? "<null>" : caCertsAndInfo.getTrustCenterName(trustCenterId.longValue())) + ". The current organisation is not configured to trust that trustcenter.");
                        int result;
                        String details;
                        if (null != trustCenterId) {
                            String trustCenterName = caCertsAndInfo.getTrustCenterName(trustCenterId.longValue());
                            if (null != vfyErrs) {
                                vfyErrs.add(ErrorMessages.format(61000017, new String[] {certText, name.stringValue(), trustCenterName}));
                            }
                            Logger.logErrorWithVersion("The certificate chain validation failed since the current organisation is not configured to trust the trustcenter " + trustCenterName + ".");
                            details = trustCenterName;
                            result = -2;
                            if (null != vfyAsicSteps) {
                                vfyAsicSteps.add(new ValidationStep(5012, details));
                            }
                            return result;
                        }
                        if (null != vfyErrs) {
                            vfyErrs.add(ErrorMessages.format(61000001, new String[] {certText, name.stringValue()}));
                        }
                        result = -1;
                        if (null != vfyAsicSteps) {
                            vfyAsicSteps.add(new ValidationStep(6003));
                        }
                        return result;
                    }
                }

                // Since the certificate chain is continued, the issuer certificate is required for the next loop iteration
                certOfInterest = issuerCert;

                // Path length check against the basic constraints level of the issuer just
                // accepted. In the first pass (length 0) any issuer with a level of at least 0
                // passes. In the next pass (length 1) an issuer with level 0 fails, because 1 > 0.
                // The end certificate is not counted; each further intermediate raises the count
                // by one.
                if (currentCertChainLength > basicContraintsLevelOfIssuerCert) {
                    // The maximal path length has been exceeded
                    String maxCertChainLengthAllowed = ErrorMessages.format(90000104, "10");
                    if (null != vfyErrs) {
                        vfyErrs.add(maxCertChainLengthAllowed);
                    }
                    if (null != vfyAsicSteps) {
                        vfyAsicSteps.add(new ValidationStep(6006));
                    }
                    return -3;
                }

                // Cleared only after all checks of the first pass, so the end-certificate checks
                // run exactly once.
                certOfInterestIsEndCert = false;
            }
        }
        catch (Exception e) {
            // Any exception thrown while building the chain, including IOException and
            // ParseException from the checks, becomes -3 with message 90000105. Steps already
            // added to the output vectors stay there.
            if (null == testDate) {
            	Logger.logErrorWithVersion("testDate is null");
            }
            Logger.logThrowable(e);
            
            String errString = ErrorMessages.get(90000105) + ": " + certOfInterest + " " + e.toString();
            // vfyErrs must be non-null: this path and many others add to it without a check. The
            // same holds for certStrs.
            vfyErrs.add(errString);
            Logger.logErrorWithVersion(errString);
            if (null != vfyAsicSteps) {
                vfyAsicSteps.add(new ValidationStep(6007));
            }
            return -3;
        }
    }

    /**
     * Check whether the certificate "pCert" has been issued by "caCert".
     * This method checks whether
     * 1. the authority key identifier of "pCert" fits "caCert".
     * 2. "pCert" has been issued by "caCert".
     * 3. "caCert" is a CA certificate.
     * 4. "pCert" has been generated within the validity period of "caCert".
     * <p>
     * @param pCert										the certificate to check
     * @param caCert								the potential issuing certificate
     * @param certName									the human readable name of pCert
     * @param caLevel                   (output parameter) if non-null, the basic constraints level of caCert is saved here
     * @param certStrs									output parameter for the strings of each certificate involved
     * @param certList									output parameter for the certs themselves
     * @param vfyErrs										output parameter for validation messages
     * @param vfyAsicSteps            					(output parameter) list of validation steps
     * @param policySteps            					(output parameter) list of the validity period steps of caCert
     * @return true if caCert is the valid issuer of pCert, false otherwise
     * @throws IOException							if any of the certificates fail to return valid contents.
     * @throws ValidationException			if any of the certificates fail to return valid contents.
     * @throws ParseException          if any of the certificates fail to return valid contents.
     */
	private final boolean checkIssuer(Certificate pCert, CertificateHolder caCert, String certName,
									  int[] caLevel,
									  Vector<String> certStrs, Vector<Certificate> certList, Vector<String> vfyErrs,
									  Vector<ValidationStep> vfyAsicSteps, Vector<ValidationStep> policySteps) throws IOException, ValidationException, ParseException {
    	
    	// The authority key identifier check runs before the signature check, so a mismatching
    	// identifier rejects the candidate without verifying its signature.
    	if (pCert instanceof CertificateHolder) {
    		// Check the authority key identifier
    		if (!checkIssuerAuthority((CertificateHolder) pCert, caCert,
	    								  					   certName,
	    										               certStrs, certList, vfyErrs,
	    										               vfyAsicSteps)) {
	    										            	  return false;
	    	}
    	}

        if (pCert.isIssuedBy(caCert)) {
        	// A certificate equal to the candidate issued itself. This changes the message
        	// (61000003 against 61000002) and the step (27 against 20), and it suppresses the
        	// period steps below.
        	boolean theSame = pCert.equals(caCert);
            
            String[] args = {certName, caCert.subjectName().stringValue()};
            String errString = (theSame) ? ErrorMessages.format(61000003, certName) : ErrorMessages.format(61000002, args);
            int stepType = (theSame) ? 27 : 20;
            if (null != vfyAsicSteps) {
                vfyAsicSteps.add(new ValidationStep(stepType));
            }

            // The issuer must be a CA certificate, i.e. have a basic constraints level of at least 0
            boolean isCa;
            try {
                int level = caCert.getBasicConstraintsLevel();
                // The level is reported to the caller before the CA test, so a negative level is
                // also written out.
                if (caLevel != null && caLevel.length > 0) {
                    caLevel[0] = level;
                }
                // A level of 0 or more marks a CA; a negative level means the certificate is not a
                // CA.
                isCa = level >= 0;
            }
            catch (InvalidClassException ice) {
                vfyErrs.add(ice.getMessage());
                certStrs.add(pCert.toString());
                if (certList != null) {
                    certList.add(pCert);
                }
                if (null != vfyAsicSteps) {
                    vfyAsicSteps.add(new ValidationStep(6009));
                }

                return false;
            }

            if (!isCa) {
                vfyErrs.add(ErrorMessages.format(90000107, "" + caCert.subjectName()));
                certStrs.add(pCert.toString());
                if (certList != null) {
                    certList.add(pCert);
                }

                if (null != vfyAsicSteps) {
                    vfyAsicSteps.add(new ValidationStep(6010));
                }

                Logger.logErrorWithVersion("CA certificate of " + caCert.subjectName().stringValue() + " does not have the correct basic constraints or KeyUsage for a CA.");
                return false;
            }

            // The issuing certificate must have been valid at the time the child certificate was generated.

            // Calculate the generation date of pCert
            Date gen = null;
            try {
                // The generation date extension takes priority over not-before. A certificate with
                // several such extensions fails here.
                gen = getGenerationDate(pCert);
            }
            catch (ParseException pe) {
                vfyErrs.add(pe.getMessage());
                certStrs.add(pCert.toString());
                if (certList != null) {
                    certList.add(pCert);
                }

                return false;
            }

            if (null != vfyAsicSteps) {
                vfyAsicSteps.add(new ValidationStep(14));
            }

            Date issue = caCert.getNotBefore();

            Date valid = null;
            try {
                // A revoked CA ends its period at the revocation date if that is earlier. Take a
                // CA revoked at time R: a child generated before R passes, and one generated after
                // R fails.
                valid = getEffectiveEndDate(caCert);
            }
            catch (ParseException pe) {
                vfyErrs.add("CA cert invalid: " + pe.getMessage());
                certStrs.add(caCert.toString());
                if (certList != null) {
                    certList.add(caCert);
                }

                return false;
            }

            // Period steps go to policySteps, not vfyAsicSteps. The caller appends them only after
            // the issuer's description in the next pass.
            if (!theSame) {
	            if (null != policySteps) {
	                policySteps.add(new ValidationStep(1, issue));
	                policySteps.add(new ValidationStep(2, valid));
	                policySteps.add(new ValidationStep(3, gen));
	            }
            }

            // Bounds are inclusive, as in the end-certificate check: a child generated exactly at
            // the CA's not-before or effective end date passes.
            if (gen.after(valid) || gen.before(issue)) {
                String[] dateArgs = {ErrorMessages.get(61000005) + "'" + caCert.subjectName().stringValue() + "'", "" + issue, "" + valid, "" + gen};
                vfyErrs.add(ErrorMessages.format(90000100, dateArgs));
                certStrs.add(pCert.toString());
                if (certList != null) {
                    certList.add(pCert);
                }

                if (null != policySteps) {
                    policySteps.add(new ValidationStep(6000));
                }

                return false;
            }

            // If you reach here, everything O.K.
            if (!theSame) {
	            if (null != policySteps) {
	                policySteps.add(new ValidationStep(5));
	            }
            }

            // The success message goes into vfyErrs as well, so vfyErrs holds the issuer messages
            // of every accepted link, not only failures.
            vfyErrs.add(errString);
            Logger.logCritical(errString);
            certStrs.add(pCert.toString());
            if (certList != null) {
                certList.add(pCert);
            }

            return true;
        }
        else {

            // caCert has not issued pCert
        	vfyErrs.add(ErrorMessages.format(90000108, new String[] {certName, caCert.subjectName().stringValue()}));
        	certStrs.add(pCert.toString());
            if (certList != null) {
            	certList.add(pCert);
            }

            if (null != vfyAsicSteps) {
                vfyAsicSteps.add(new ValidationStep(6011));
            }

            return false;
        }
    }
	
    /********************** Private stuff ****************************/

    /**
     * Retrieve the GenerationDate of a certificate.
     * If none exists, the NotBefore date is used.
     * 
     * @return					The generation date.
     * @param cert			The Certificate object.
     * @throws ParseException		if the certificate contains more than one generationDate extension
     */
    private static Date getGenerationDate(Certificate cert) throws ParseException {
        Extension[] ex = cert.getExtensions(new AlgorithmId(AlgorithmId.CERT_GENERATION_DATE));

        if (null != ex) {
            // An empty extension array is rejected too; only exactly one generation date is
            // accepted.
            if (ex.length != 1) {
                throw new ParseException("Cert contains several dates of cert generation.", 0);
            }
            return ((GenerationDate) ex[0]).getDate();

        }
        else {
            return cert.getNotBefore();
        }
    }

	/**
	 * Get the end date of the validity period of the certificate.
	 * This is either the not-after date of the certificate or the revocation date if
	 * the certificate has been revoked and that revocation date is some time before the
	 * not-after date.
	 * 
	 * @param cert		The certificate.
	 * @return				The end of the validity period.
	 * @throws ParseException		If the certificate cannot be parsed for the relevant information.
	 */
	private static Date getEffectiveEndDate(Certificate cert) throws ParseException {
		Date notAfter = cert.getNotAfter();
		Date revDate = cert.getRevocationDate();
	
		// If the certificate is revoked, treat the revocation date as the
		// end of the validity period instead of the "notAfter" date...
		if (revDate != null) {
			Integer revocationReason = cert.getRevocationReason();
			Logger.logCritical("The certificate was revoked at " + revDate + " with reason code " + revocationReason + ". The signatures of the checked certificates until the revocation are trustworthy.");
	
			// ...however, only if the revocation date is earlier than the regular
			// "notAfter" date.
			if (revDate.before(notAfter)) {
			    notAfter = revDate;
			}
		}
		return notAfter;
	}
	
	/**
	 * Builds the human-readable name of a certificate.
	 * 
	 * @param cert			The certificate.
	 * @param vfyAsicSteps	The Vector of validation steps. Can be null.
	 * @return				The human-readable name of this certificate.
	 */
	private static String describeCertificate(Certificate cert, Vector<ValidationStep> vfyAsicSteps) {
        String certName = "";
        String asicName = null;

		// Only a CertificateHolder gets a subject name in the text. When the basic constraints
		// level cannot be read, the exception is logged and the label stays 61000004 instead of
		// the CA label 61000005.
		if (cert instanceof CertificateHolder) {
			CertificateHolder ch = (CertificateHolder) cert;
			String subjectName = ch.subjectName().stringValue();
			certName = " " + ErrorMessages.get(90000109) + " '" + subjectName + "'";
			asicName = ErrorMessages.get(61000004);
			if (null != vfyAsicSteps) {
				vfyAsicSteps.add(new ValidationStep(1000, subjectName));
			}
			try {
				if (0 <= ch.getBasicConstraintsLevel()) {
					asicName = ErrorMessages.get(61000005);
				}
			}
			catch (InvalidClassException ice) {
                Logger.logThrowable(ice);
			}
		}
		else if (cert instanceof RevocationEntry) {
		    asicName = ErrorMessages.get(61000006);
			if (null != vfyAsicSteps) {
				vfyAsicSteps.add(new ValidationStep(5003, ((RevocationEntry) cert).getReason()));
			}
		}

		// The serial number is shown in hexadecimal: a serial of 255 appears as SN=0xff.
		String certText = asicName + certName + ", SN=0x" + cert.getSerialNumber().toString(16);
		if (null != vfyAsicSteps) {
			vfyAsicSteps.add(new ValidationStep(12, asicName));
			vfyAsicSteps.add(new ValidationStep(13, cert.getSerialNumber().toString(16)));
		}
		return certText;
	}

	/**
	 * This method checks whether the AuthorityKeyIdentifier of the cert fits the
	 * issuer and serial number or the subject key identifier of the CA certificate.
	 * 
	 * @param cert			The certificate to check.
	 * @param caCert		A CA certificate
	 * @param certName Human readable name of the certificate
	 * @param certStrs Output parameter for the strings of each certificate involved
	 * @param certList Output parameter for the certs themselves
	 * @param vfyErrs Output parameter for validation errors
	 * @param asicSteps (output parameter) list of validation steps
	 * @return			True if the authority key identifier fits or is missing, false otherwise.
	 * @throws IOException		if the extensions cannot be read
	 */
	private final boolean checkIssuerAuthority(CertificateHolder cert, CertificateHolder caCert,
	                                           String certName,
	                                           Vector<String> certStrs, Vector<Certificate> certList, Vector<String> vfyErrs,
	                                           Vector<ValidationStep> asicSteps) throws IOException {

        // Retrieve the certificate's authority key identifier, if there is one corresponding extension
        Extension[] ex = cert.getExtensions(new AlgorithmId(AlgorithmId.AUTHORITY_KEY_IDENTIFIER));

        // A certificate without the extension passes; the check only constrains issuers when an
        // identifier is present.
        if (null == ex) {
            return true;
        }

        if (ex.length != 1) {
            vfyErrs.add(ErrorMessages.format(90000101, "auth"));
            certStrs.add(cert.toString());
            if (certList != null) {
                certList.add(cert);
            }

            if (null != asicSteps) {
                asicSteps.add(new ValidationStep(6001));
            }
            return false;
        }

        AuthorityKeyIdentifier authKeyId = (AuthorityKeyIdentifier) ex[0];
        // The issuer and serial form has priority over the key identifier form. Both issuer and
        // serial must be present for it to apply, and they are compared with the CA certificate's
        // own issuer name and serial number.
        if (null != authKeyId.getIssuer() && null != authKeyId.getSerial()) {
        	if (!authKeyId.getIssuer().equals(caCert.getIssuerName()) || !caCert.getSerialNumber().equals(authKeyId.getSerial())) {

        		vfyErrs.add(ErrorMessages.format(90000110, new String[] {certName, caCert.subjectName().stringValue()}));
        		certStrs.add(cert.toString());
        		if (certList != null) {
        			certList.add(cert);
        		}

                if (null != asicSteps) {
                    asicSteps.add(new ValidationStep(6008));
                }
                return false;
        	}
        }
        else if (null != authKeyId.getKeyId()) {
        	ex = caCert.getExtensions(new AlgorithmId(AlgorithmId.SUBJECT_KEY_IDENTIFIER));

        	// A CA without a subject key identifier, or with a null key identifier in it, passes
        	// the key identifier test.
        	if (null != ex) {
        		if (ex.length != 1) {
        			vfyErrs.add(ErrorMessages.format(90000101, "subject"));
        			certStrs.add(cert.toString());
        			if (certList != null) {
        				certList.add(cert);
        			}

                    if (null != asicSteps) {
                        asicSteps.add(new ValidationStep(6002));
                    }
                    return false;
        		}
        		KeyIdentifier subKeyId = (KeyIdentifier) ex[0];
        		if (null != subKeyId.getKeyId() && !ByteArrayUtil.areEqual(authKeyId.getKeyId(), subKeyId.getKeyId())) {
        			vfyErrs.add(ErrorMessages.format(90000110, new String[] {certName, caCert.subjectName().stringValue()}));
        			certStrs.add(cert.toString());
        			if (certList != null) {
        				certList.add(cert);
        			}

                    if (null != asicSteps) {
                        asicSteps.add(new ValidationStep(6008));
                    }
                    return false;
        		}
        	}
        }

		return true;
	}

	/**
	 * Check if the certificate of interest was not revoked.
	 * 
	 * @param cert						The certificate to check.
	 * @param certName				The human readable name of the certificate.
     * @param certStrs        Output parameter for the strings of each certificate involved
     * @param certList        Output parameter for the certs themselves
     * @param vfyErrs        Output parameter for validation errors
     * @param asicSteps    List of the validation steps
	 * @return							True, if the certificate is not revoked, false otherwise.
	 */
	private final boolean checkNotRevoked(CertificateHolder cert, String certName,
	                                      Vector<String> certStrs, Vector<Certificate> certList, Vector<String> vfyErrs,
	                                      Vector<ValidationStep> asicSteps) {
        // Any revocation rejects the end certificate here, whatever the test date.
        if (cert.isRevoked()) {
            String msg = ErrorMessages.format(90000111, certName);
            vfyErrs.add(msg);
            certStrs.add(cert.toString());
            if (certList != null) {
                certList.add(cert);
            }

            if (null != asicSteps) {
                asicSteps.add(new ValidationStep(5000));
            }
            return false;
        }
        return true;
	}

	/**
	 * Checks if a certificate has no policy restrictions.
	 * 
	 * @param cert						Certificate to check.
	 * @param certName				The human readable name of the certificate.
     * @param certStrs        Output parameter for the strings of each certificate involved
     * @param certList        Output parameter for the certs themselves
     * @param vfyErrs        Output parameter for validation errors
	 * @param asicSteps    List of the validation steps
	 * @return							True if there are no restrictions, false if there are.
	 */
	private final boolean checkNoRestrictions(CertificateHolder cert, String certName,
	                                          Vector<String> certStrs, Vector<Certificate> certList, Vector<String> vfyErrs,
	                                          Vector<ValidationStep> asicSteps) throws ParseException {
        // Any non-null policy restriction counts, whatever its content.
        if (null != cert.getPolicyRestriction()) {
            String msg = ErrorMessages.format(90000113, certName);
            vfyErrs.add(msg);
            certStrs.add(cert.toString());
            if (certList != null) {
                certList.add(cert);
            }

            if (null != asicSteps) {
                asicSteps.add(new ValidationStep(5001));
            }

            return false;
        }

        return true;
	}

	/**
	 * Check whether the given certificate is a qualified certificate.
	 * 
	 * @param cert    The certificate to check.
	 * @param certName    The human readable name of the certificate.
	 * @param certStrs        Output parameter for the strings of each certificate involved
	 * @param certList        Output parameter for the certs themselves
	 * @param vfyErrs        Output parameter for validation errors
	 * @param asicSteps    List of the validation steps
	 * @return       True if the certificate is qualified false if not.
	 */
	private static boolean checkQualified(CertificateHolder cert, String certName,
	                                      Vector<String> certStrs, Vector<Certificate> certList, Vector<String> vfyErrs,
	                                      Vector<ValidationStep> asicSteps) throws ParseException {
	    if (!cert.isQualified()) {
            Logger.logCritical("Certificate is not qualified: " + certName);

            String msg = ErrorMessages.get(10020104);
            vfyErrs.add(msg);
            certStrs.add(cert.toString());
            if (certList != null) {
                certList.add(cert);
            }

            if (null != asicSteps) {
                asicSteps.add(new ValidationStep(1010));
            }

            return false;
	    }

	    return true;
	}

    /**
	 * Check whether the given certificate is on a qualified signature creation device.
	 * 
	 * @param cert    The certificate to check.
	 * @param certName    The human readable name of the certificate.
	 * @param certStrs        Output parameter for the strings of each certificate involved
	 * @param certList        Output parameter for the certs themselves
	 * @param vfyErrs        Output parameter for validation errors
	 * @param asicSteps    List of the validation steps
	 * @return       True if the certificate is on a SSD, false if not.
	 */
	private static boolean checkSecureSignatureDevice(CertificateHolder cert, String certName,
	                                                  Vector<String> certStrs, Vector<Certificate> certList, Vector<String> vfyErrs,
	                                                  Vector<ValidationStep> asicSteps) throws ParseException {
	    if (!cert.isQualifiedSignatureDevice()) {
            Logger.logCritical("The private key of the signature certificate is not on a qualified signature creation device: " + certName);

            String msg = ErrorMessages.get(10020110);
            vfyErrs.add(msg);
            certStrs.add(cert.toString());
            if (certList != null) {
                certList.add(cert);
            }

            if (null != asicSteps) {
                asicSteps.add(new ValidationStep(1040));
            }

            return false;
	    }

	    return true;
	}
	
/*************************************************************************************************/
	/* Member variables */
	
	private CaCertsAndInfo caCertsAndInfo;	// The CA certificates with additional information.
	private long creationTime = System.currentTimeMillis();	// The creation time of this object.

/*************************************************************************************************/
}
