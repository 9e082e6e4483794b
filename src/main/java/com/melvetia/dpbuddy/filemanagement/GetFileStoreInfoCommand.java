/*
 * Builds one get-filestore management request when the command is constructed, then sends that
 * same request to a device on each execute call and wraps the returned document in a
 * FileStoreInfoResponse. Since the request element is created only once, calling execute again
 * resends an identical request.
 */
package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.BaseRequest;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.Device;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Executes the management get-filestore request for the provided file store.
 * 
 * 
 */
public class GetFileStoreInfoCommand implements DPCommand<FileStoreInfoResponse> {
  
  private BaseRequest getFileStoreRequest = new BaseRequest();
  
  public GetFileStoreInfoCommand(String fileStore) {
    Element getFileStoreElt = createGetFileStoreElement(fileStore);
    getFileStoreRequest.getRequestElement().addContent(getFileStoreElt);
  }
  
  public GetFileStoreInfoCommand() {
    this(null);
  }
  
  private Element createGetFileStoreElement(String fileStore) {
    // The annotated, layout-only and no-subdirectories flags are always false; only the location
    // attribute depends on the argument.
    Element getFileStoreElt = new Element("get-filestore", "http://www.datapower.com/schemas/management");
    getFileStoreElt.setAttribute("annotated", "false");
    getFileStoreElt.setAttribute("layout-only", "false");
    getFileStoreElt.setAttribute("no-subdirectories", "false");
    // A null store leaves out the location attribute entirely, which is the request the
    // no-argument constructor sends.
    if (fileStore != null) {
      getFileStoreElt.setAttribute("location", fileStore);
    }
    return getFileStoreElt;
  }

  @Override
  public FileStoreInfoResponse execute(Device device) {
    Document responseDoc = device.executeRequest(getFileStoreRequest);
    FileStoreInfoResponse response = new FileStoreInfoResponse(responseDoc);
    return response;  
  }
}
