package com.quavebex.corp.msc15.login.data

interface ProxyRepositoryContract
