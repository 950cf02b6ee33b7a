/*
 * A plain stand-in for MaxCompute (ODPS), for tests and local runs; not the real service.
 * This file: the Storage API (POST /api/storage/v2?Action=...) on the stand-in's port.
 */
package maxcompute;

import maxcompute.MaxComputeStub.OdpsError;
import maxcompute.MaxComputeStub.Req;
import maxcompute.MaxComputeStub.Resp;

final class StorageApi {
    private final MaxComputeStub stub;

    StorageApi(MaxComputeStub stub) {
        this.stub = stub;
    }

    Resp handle(Req req) throws Exception {
        throw new OdpsError(404, "NoSuchAction", "Unknown action " + req.param("Action"));
    }
}
