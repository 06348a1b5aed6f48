/*
 * Implements DbEntity and holds an application's id and name, plus a bucket name and its AWS
 * access key pair.
 */
package net.brilazo.yottatenant.model;

import net.brilazo.yottatenant.db.DbEntity;

public class ApplicationEssentials implements DbEntity<Object> {
    public int ApplicationEssentialId;
    public String ApplicationName;
    public int ApplicationId;
    public String AWSSecretKey;
    public String AWSAccessKey;
    public String BucketName;

}
