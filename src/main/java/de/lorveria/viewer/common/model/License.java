/*
 * Holds the fields of one license: identity, validity window, limits, customer and product type,
 * plus its raw data, signature and public key, all filled in through setters. The file only
 * supplies the name and path. isValid combines the externally set verified flag, a product id
 * match, an optional time window and the running application's product kind. Equality uses id plus
 * creation time, and ordering puts newer creation times first.
 */
package de.lorveria.viewer.common.model;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;

import java.io.File;
import java.security.PublicKey;
import java.util.Date;

public class License implements Comparable<Object> {
    private String name, path;
    private byte[] signature;
    private byte[] data;
    private PublicKey publicKey;
    /**
     * Stays false until setVerified(true) is called, and until then isValid always returns false.
     */
    private boolean verified = false;
    private String myProductId;

    private Date validFrom, validUntil;

    private Integer id;
    private Integer maxFileSize, maxRequestsNumber;
    private Integer customerId;
    private String customerName;
    /**
     * Starts at epoch zero so that equals and compareTo can read it before setCreationTime. The
     * setter must not receive null, because both methods call getTime on it.
     */
    private Date creationTime = new Date(0);
    private Integer maxSubscriptionsNumber;

    private ProductType productType; 

    public License(File f) {
        this.name = f.getName();
        this.path = f.getPath();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof License) {
            final License that = (License) obj;
            // id must be set on both licenses, since intValue is called on each. Two licenses are
            // equal only when both the id and the creation time in milliseconds match.
            if (this.id.intValue() == that.id.intValue() && this.creationTime.getTime() == that.getCreationTime().getTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * @param time
     *            check it at this time
     * @param myLicenseProductId
     *            check if it is loaded for this product type
     * 
     *            check the license if it is valid for the wod file at its time
     *            stamp or if it is a current subscription
     * @return license is valid
     */
    public boolean isValid(Date time, String myLicenseProductId) {
        // A null time skips the window check. A non-null time needs validFrom and validUntil set,
        // and both ends are inclusive, so a time equal to either bound passes. The kind derived
        // from this license's product type must also equal the running application's product kind.
        return ((verified && myProductId != null && myProductId.equals(myLicenseProductId)
                && (time == null || (time.compareTo(validUntil) <= 0 && time.compareTo(validFrom) >= 0)))
                && (AppSettings.getInstance().getProductKind().equals(AppSettings.getInstance().toProductKind(productType))));
    }

    public boolean isTooOldNow() {
        // A license without an end date counts as never expiring, so this returns false.
        return validUntil != null ? (new Date().compareTo(validUntil) > 0) : false;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getData() {
        return data;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setProductId(String productId) {
        this.myProductId = productId;
    }

    public String getProductId() {
        return myProductId;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public void setMaxRequestsNumber(Integer maxRequestsNumber) {
        this.maxRequestsNumber = maxRequestsNumber;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public Integer getMaxWODFileSize() {
        return maxFileSize;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setMaxWODFileSize(Integer maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public Integer getMaxRequestsNumber() {
        return maxRequestsNumber;
    }

    @Override
    public int compareTo(Object that) {
        // A null argument ranks below this license.
        if (that == null) {
            return 1;
        }
        if (this == that) {
            return 0;
        }
        // Distinct objects never compare as 0. For example, with this creation time 2000 and the
        // other 1000, 2000 < 1000 is false, so the result is -1 and the newer license sorts first.
        // Equal times also give -1.
        return (this.creationTime.getTime() < ((License) that).creationTime.getTime()) ? 1 : -1;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getCreationTime() {
        return this.creationTime;
    }

    public void setMaxSubscriptionsNumber(Integer maxSubscriptionsNumber) {
        this.maxSubscriptionsNumber = maxSubscriptionsNumber;
    }

    public Integer getMaxSubscriptionsNumber() {
        return maxSubscriptionsNumber;
    }

    /**
     * Maps the number through ProductType ordinals for six named types. Any other number,
     * including the demo ordinals, becomes MP_DEMO if the settings report multi-point, and SP_DEMO
     * otherwise.
     */
    public void setProductType(int product) {
        if (product == ProductType.DS.ordinal()) {
            this.productType = ProductType.DS;
        } else if (product == ProductType.COASTAL.ordinal()) {
            this.productType = ProductType.COASTAL;
        } else if (product == ProductType.MP_WW.ordinal()) {
            this.productType = ProductType.MP_WW;
        } else if (product == ProductType.SKY_PM.ordinal()) {
            this.productType = ProductType.SKY_PM;
        } else if (product == ProductType.SEAMAN_PRO.ordinal()) {
            this.productType = ProductType.SEAMAN_PRO;
        } else if (product == ProductType.SP_WW.ordinal()) {
            this.productType = ProductType.SP_WW;
        } else if (AppSettings.getInstance().isMultiPoint()) {
            this.productType = ProductType.MP_DEMO;
        } else {
            this.productType = ProductType.SP_DEMO;
        }
    }

    public ProductType getProductType() {
        return this.productType;
    }

}
