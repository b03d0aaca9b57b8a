// Stand-in for the host's project resource: here always a local file named by its URI.
package com.belteza.api.data.management;

import java.io.File;
import java.net.URI;

public class DBResource
{
    private final URI uri;

    public DBResource(URI uri)
    {
        this.uri = uri;
    }

    public URI getURI()
    {
        return uri;
    }

    public File getFile()
    {
        return new File(uri);
    }
}
