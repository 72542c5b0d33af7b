<cfcomponent>
    <cffunction name="getBalance" access="remote" returntype="numeric" hint="The balance of an account">
        <cfargument name="id" type="string" required="true">
        <cfreturn 0>
    </cffunction>
    <cffunction name="audit" access="private">
        <cfargument name="since" type="date" required="false">
    </cffunction>
</cfcomponent>
