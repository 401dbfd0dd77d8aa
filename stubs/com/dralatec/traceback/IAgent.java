// Stand-in for the attribution SDK's agent interface (com.dralatec.traceback.IAgent), outside
// code: the type that its integrations are handed; the project calls none of its members.
package com.dralatec.traceback;

public interface IAgent {
}
