package app.network

import com.quavebex.corp.msc15.actions.ServerEnvironment

class EndpointsFactory {

    companion object {
        @JvmStatic
        fun forServer(server: ServerEnvironment): CipherEndpoints {
            return when (server) {
                ServerEnvironment.productionServer,
                ServerEnvironment.productionCorpServer -> ProductionEndpoints()

                ServerEnvironment.productionColServer -> ProductionColEndpoints()

                ServerEnvironment.rdServer -> RdEndpoints()

                ServerEnvironment.dinamicServer,
                ServerEnvironment.qaServer,
                ServerEnvironment.rdServerAlpha -> DevEndpoints()
            }
        }
    }
}
