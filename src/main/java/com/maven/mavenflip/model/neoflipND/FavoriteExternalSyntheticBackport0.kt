package com.maven.mavenflip.model.neoflipND
