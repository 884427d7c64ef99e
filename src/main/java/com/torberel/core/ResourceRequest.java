package com.torberel.core;

import com.torberel.core.metadata.MetadataWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * This class build a simple request object for an external resource. The
 * contents may specify local or remote resources. Based on the contents that
 * define the resource, data from outside the application can be retrieved.
 * 
 * <p /> This implementation exists to build a request to retrieve a standardized
 *       response document from a specific area.
 */
public class ResourceRequest
{
    //~ Static fields/initializers ---------------------------------------------

    protected static final String TextFunctQueryComponent = "function=";

    protected static final String TextParamQueryComponent = "parameters=";

    /**
     * Plain-address root. buildRequest only uses the secure root.
     */
    protected static final String TextSimpleRootAddress =
        "http://www.brightframe.example/";

    protected static final String TextSecureRootAddress =
        "https://www.brightframe.example/";

    protected static final String TextAPIPageAddress = "dslp_api.php?";

    /**
     * Separates the values inside the parameters component. Each value is URL-encoded first, so a
     * "|" in a value becomes %7C and cannot split it.
     */
    protected static final String TextSeparatorStar = "|*|";

    protected static final String TextSeparatorDash = "|-|";

    protected static final String TextSeparatorFunc = "&";

    //~ Instance fields --------------------------------------------------------

    private StringBuffer mResourceRequest;

    //~ Methods ----------------------------------------------------------------

    protected StringBuffer request()
    {
        return (mResourceRequest);
    }

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ResourceRequest object.
     */
    public ResourceRequest()
        throws UnsupportedEncodingException
    {
        // UTF-8 must be supported by every Java platform, so the check in construct always passes
        // here.
        construct("UTF-8");
    }

    private final void construct(String encodeType)
        throws UnsupportedEncodingException
    {
        mResourceRequest = new StringBuffer();

        try
        {
            // Called only to validate the name. Both charset exceptions are turned into the
            // declared UnsupportedEncodingException.
            Charset.forName(encodeType);
        }
        catch (IllegalCharsetNameException e)
        {
            throw new UnsupportedEncodingException(encodeType);
        }
        catch (UnsupportedCharsetException e)
        {
            throw new UnsupportedEncodingException(encodeType);
        }
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Defines the request to return external data from a source that interprets
     * the specified parameters and returns a document file. This request
     * assumes that all input data can be encoded in the UTF-8 character set.
     *
     * @param userIden for user account login
     * @param password for user account login
     * @param labID for user account login
     */
    public void buildRequest(String userIden, String password, String labID)
    {
        // builds request on root web interface site
        request().append(TextSecureRootAddress);

        // assigns current page to request content
        request().append(TextAPIPageAddress);

        // sets function query component and assignment
        request().append(TextFunctQueryComponent);
        // Calling buildRequest twice appends a second address to the same buffer, so build once
        // per object.
        request().append("market_order_query");
        request().append(TextSeparatorFunc);

        // sets parameter query component and assignment
        request().append(TextParamQueryComponent);
        // Result shape: "dslp_api.php?function=market_order_query&parameters=" after the root,
        // followed by user|*|password|*|lab, each encoded.
        request().append(encode(userIden));
        request().append(TextSeparatorStar);
        request().append(encode(password));
        request().append(TextSeparatorStar);
        request().append(encode(labID));
    }

    /**
     * Assigns specified data into a format suitable for submitting an encoded
     * request to an external server.
     *
     * @param data to be formatted
     *
     * @return String of formatted data
     */
    protected String encode(String data)
    {
        try
        {
            // If encoding fails, the unencoded data is returned.
            data = URLEncoder.encode(data, "UTF-8");
        }
        catch (UnsupportedEncodingException exception)
        {
            exception.printStackTrace(System.err);
        }

        return (data);
    }

    /**
     * Assigns the given file destination for a resource that is to be collected
     * and the specified path in this class to retrieve a given resource file.
     * However, the resource will be based on the parameters specified previous
     * to calling this method. The validity of this request depends on the
     * request building portion of this class.
     *
     * @param resourceDocument to assign a data retrieving resource
     *
     * @return boolean status of the request having executed
     */
    public boolean submitForMetadataDocument(File resourceDocument)
    {
        boolean returnCode = false;

        // verifies request has been built
        if (request() != null)
        {
            // attempts to retrieve resource document
            try
            {
                // the parameters carry login credentials, so they are not logged
                int paramIndex = mResourceRequest.indexOf(TextParamQueryComponent);
                // The log line stops just before "parameters=". Example: everything up to and
                // including "function=market_order_query&" is printed, and the credentials are
                // not.
                String loggableRequest = (paramIndex < 0)
                    ? mResourceRequest.toString()
                    : mResourceRequest.substring(0, paramIndex);
                System.out.println(
                    new StringBuffer("Request: ").append(loggableRequest)
                    .toString());

                final MetadataWriter writer =
                    new MetadataWriter(resourceDocument);

                final URL resourceObject = new URL(mResourceRequest.toString());
                final InputStream resourceStream = resourceObject.openStream();

                // The result reflects only the writer's render. Any IOException leaves the result
                // false.
                try
                {
                    returnCode = writer.renderMetadata(resourceStream);
                }
                finally
                {
                    resourceStream.close();
                }
            }
            catch (IOException exception)
            {
                exception.printStackTrace(System.err);
            }
        }

        return (returnCode);
    }
}
