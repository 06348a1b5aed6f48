/*
 * Uploads bitmaps, media files and documents to S3, returns URLs or file names for them, and signs
 * short-lived download links. Each instance creates one client on first use. Whichever keys build
 * it first, the application keys in initalizeS3 or the yottaReal keys in the document and
 * presigned paths, serve every later call. A servicesType of 1 picks move-in keys and any other
 * value picks work-order keys, for both uploads and returned URLs.
 */
package net.brilazo.yottatenant.aws;

import android.graphics.Bitmap;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.YLog;

@SuppressWarnings("deprecation")
public class AwsS3Provider {

	private static final String TAG = AwsS3Provider.class.getCanonicalName();
	/**
	 * Stays null until the first upload or signing call; later calls reuse it with its original
	 * credentials and configuration.
	 */
	private AmazonS3Client s3Client = null;
	// The system property yotta.s3.url points uploads and the URLs returned at another S3 endpoint.
	private final static String BASE_URL = System.getProperty("yotta.s3.url", "https://s3.amazonaws.com/");
	private Profile profile;
	/**
	 * The value 1 selects the moveins key and URL templates; 0, the default, and any other value
	 * select the workorders ones.
	 */
	private int servicesType = 0;

	private enum MediaType {
		IMAGE, VIDEO, VOICE
	};

	public AwsS3Provider() {
	}

	public AwsS3Provider(int type, Profile profile) {
		this.profile = profile;
		this.servicesType = type;
	}

	/**
	 * Credentials are built on every call, so profile and its applicationEssentials must be
	 * non-null even when the client already exists. Both timeouts are 501 * 1000 ms, about 8.35
	 * minutes, with up to 3 retries.
	 */
	private void initalizeS3() {

		ClientConfiguration configuration = new ClientConfiguration();
		configuration.setMaxErrorRetry(3);
		configuration.setConnectionTimeout(501 * 1000);
		configuration.setSocketTimeout(501 * 1000);
		BasicAWSCredentials credentials = new BasicAWSCredentials(
				profile.applicationEssentials.AWSAccessKey,
				profile.applicationEssentials.AWSSecretKey);

		if (s3Client == null) {
			s3Client = new AmazonS3Client(credentials, Region.getRegion(com.amazonaws.regions.Regions.US_EAST_1),configuration);
			s3Client.setEndpoint(BASE_URL);
		}
	}

	public String uploadImageFile(Bitmap bitmap, String uniqueId) {

		uploadFile(bitmap, uniqueId, "image/jpeg");

		return getPhotosUrl(uniqueId);
	}

	/**
	 * Always stores under the move-in signature key, whatever servicesType is, as JPEG at quality
	 * 50, and returns BASE_URL, bucket and key joined path-style.
	 */
	public String uploadSignature(Bitmap bitmap, String docId) {

		initalizeS3();
		String key = String.format(AwsConstants.AWS_S3_MOVEIN_SIGN_END_URL, docId);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);

		byte[] bitmapdata = bos.toByteArray();
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(bitmapdata.length);
		metadata.setContentType("image/jpeg");

		InputStream inputStream = new ByteArrayInputStream(bitmapdata);

		PutObjectRequest request = new PutObjectRequest(getAWSBucket(), key, inputStream, metadata);
		// Public-read lets anyone fetch the returned plain URL without signing.
		request.setCannedAcl(CannedAccessControlList.PublicRead);

		s3Client.putObject(request);

		return String.format("%s%s/%s" , BASE_URL, getAWSBucket(), key);
	}

	public String uploadAudioFile(String path, String uniqueId) {

		return uploadAudioVideo(path, uniqueId, MediaType.VOICE);
	}

	public String uploadVideoFile(String path, String uniqueId) {

		return uploadAudioVideo(path, uniqueId, MediaType.VIDEO);
	}

	/**
	 * Picks the key template from mediaType and servicesType, uploads the file at path as is, and
	 * returns a URL from the matching builder. The builders repeat the template choice, so the two
	 * must change together.
	 */
	private String uploadAudioVideo(String path, String uniqueId, MediaType mediaType) {

		String endUrl = "";

		if (mediaType == MediaType.VIDEO) {
			endUrl = (servicesType == 1) ? AwsConstants.AWS_S3_MOVEIN_VIDEO_END_URL : AwsConstants.AWS_S3_USER_VIDEO_END_URL;
		} else if (mediaType == MediaType.VOICE) {
			endUrl = (servicesType == 1) ? AwsConstants.AWS_S3_MOVEIN_AUDIO_END_URL : AwsConstants.AWS_S3_USER_AUDIO_END_URL;
		}

		initalizeS3();

		String key = String.format(endUrl, uniqueId);

		File file = new File(path);
		PutObjectRequest request;
		try {

			request = new PutObjectRequest(getAWSBucket(), key, file);
			request.setCannedAcl(CannedAccessControlList.PublicRead);
			s3Client.putObject(request);

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown, as the photo upload throws, so no URL is returned for an object not stored.
			throw e;
		}

		if (mediaType == MediaType.VOICE) {
			return getAudioUrl(uniqueId);
		} else if (mediaType == MediaType.VIDEO) {
			return getVideoUrl(uniqueId);
		}else {
			return "";
		}
	}

	/**
	 * Uses the bucket from the profile's applicationEssentials when present, else the constant
	 * bucket; the document and presigned paths use yottaRealAWSBucketName instead.
	 */
	private String getAWSBucket() {
		if (profile != null && profile.applicationEssentials != null) {
			return profile.applicationEssentials.BucketName;
		} else {
			return AwsConstants.AMAZON_AWS_S3_BUCKET_NAME;
		}

	}

	private String getPhotosUrl(String uniqueId) {

		if(servicesType == 1){
			// The "%s%s/" prefix plus the template gives three slots: BASE_URL, then bucket, then
			// uniqueId.
			return String.format("%s%s/" + AwsConstants.AWS_S3_MOVEIN_PHOTOS_END_URL, BASE_URL, getAWSBucket(), uniqueId);
		}else{
			return String.format("%s%s/" + AwsConstants.AWS_S3_USER_PHOTOS_END_URL, BASE_URL, getAWSBucket(), uniqueId);
		}

	}

	private String getAudioUrl(String uniqueId) {
		if(servicesType == 1){
			return String.format("%s%s/" +AwsConstants.AWS_S3_MOVEIN_AUDIO_END_URL, BASE_URL, getAWSBucket(), uniqueId);
		}else{
			return String.format("%s%s/" + AwsConstants.AWS_S3_USER_AUDIO_END_URL, BASE_URL, getAWSBucket(), uniqueId);
		}

	}

	private String getVideoUrl(String uniqueId) {

		if(servicesType == 1){
			return String.format("%s%s/" +AwsConstants.AWS_S3_MOVEIN_VIDEO_END_URL, BASE_URL, getAWSBucket(), uniqueId);
		}else{
			return String.format("%s%s/" +AwsConstants.AWS_S3_USER_VIDEO_END_URL, BASE_URL, getAWSBucket(), uniqueId);
		}

	}

	private void uploadFile(Bitmap bitmap, String uniqueId, String contentType) {

		String endUrl = "";

		initalizeS3();

		endUrl = (servicesType == 1) ? AwsConstants.AWS_S3_MOVEIN_PHOTOS_END_URL : AwsConstants.AWS_S3_USER_PHOTOS_END_URL;


		String key = String.format(endUrl, uniqueId);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Compresses to JPEG at quality 50; the byte length goes into the metadata so the stream
		// upload carries a known size.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);

		byte[] bitmapdata = bos.toByteArray();
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(bitmapdata.length);
		metadata.setContentType(contentType);

		InputStream inputStream = new ByteArrayInputStream(bitmapdata);

		PutObjectRequest request = new PutObjectRequest(getAWSBucket(), key, inputStream, metadata);
		request.setCannedAcl(CannedAccessControlList.PublicRead);

		s3Client.putObject(request);

	}

	/**
	 * Uploads a document with the yottaReal keys and bucket and no canned ACL. It returns
	 * "uniqueId.extension" on success and null on any failure, rather than a URL.
	 */
	public String uploadFile(String fileName, String folderName, String uniqueId, String extension) {

		BasicAWSCredentials credentials = new BasicAWSCredentials(
                profile.yottaRealAWSAccessKey, profile.yottaRealAWSSecretKey);

		// A client created here has no custom ClientConfiguration; if a client already exists,
		// these credentials are ignored.
		if (s3Client == null) {
			s3Client = new AmazonS3Client(credentials, Region.getRegion(com.amazonaws.regions.Regions.US_EAST_1));
			s3Client.setEndpoint(BASE_URL);
		}

		String key = String.format(AwsConstants.AWS_S3_DOCUMENTS_END_URL, folderName, uniqueId, extension);

		File file = new File(fileName);
		PutObjectRequest request;
		try {
			request = new PutObjectRequest(
                    profile.yottaRealAWSBucketName, key, file);
			s3Client.putObject(request);
		} catch (Exception e) {
			e.printStackTrace();
			// No name is returned for a document that was not stored.
			return null;
		}

		return getFileUrl(uniqueId, extension);
	}

	/**
	 * Logs a full document path and returns only the name, so "42", "pdf" gives "42.pdf".
	 */
	private String getFileUrl(String fileName, String extension) {

		YLog.d("End Path", String.format("%s%s/adaratest/%s/RentManagement/Documents/%s.%s", BASE_URL,
                profile.yottaRealAWSBucketName, profile.dBAId, fileName, extension));

		return String.format("%s.%s", fileName, extension);

	}

	public URL getPreSignedUrl(String path) {

		BasicAWSCredentials credentials = new BasicAWSCredentials(
                profile.yottaRealAWSAccessKey, profile.yottaRealAWSSecretKey);

		if (s3Client == null) {
			s3Client = new AmazonS3Client(credentials,
					Region.getRegion(com.amazonaws.regions.Regions.US_EAST_1));
			s3Client.setEndpoint(BASE_URL);
		}

		// The key is whatever follows the bucket name and a slash in path.
		String key = getUrlTrail(path, profile.yottaRealAWSBucketName);

		GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(
                profile.yottaRealAWSBucketName, key);

		long minutes = 3;
		// Three minutes is 180000 ms, so the link expires three minutes after signing.
		long milliSeconds = minutes * 60 * 1000;

		request.setExpiration(new Date(
                System.currentTimeMillis() + milliSeconds));

		return s3Client.generatePresignedUrl(request);
	}

	// Returns the part of the url after "<match>/"
	private String getUrlTrail(String url, String match) {
		int startIndex = url.indexOf(match) + match.length() + 1;
		return url.substring(startIndex);
	}

}
